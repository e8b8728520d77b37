package quamelor.models;

import java.io.Serializable;

/**
 * One SMS to send: recipient name, phone and text, plus the id AppSMSManager gives it to match the
 * sent and delivered reports. Travels in the report intents, so it is Serializable.
 */
public class SMSData implements Serializable {

    private Long id;
    private String phone;
    private String recipient;
    private String text;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
