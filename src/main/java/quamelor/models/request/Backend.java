package quamelor.models.request;

public class Backend {
    public static String HOST = "https://api-v1.service.example/black/";
    public static String HOST2 = "https://api-v1.service.example/red/";

    public static String WS_HOST = "ws://ws-api-v1.service.example:8080/ws";
}
