package quamelor.utils.helpers.text;

import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns text smiley codes such as ":)" or ":(" into emoji.
 */
public class SmilesHelper {

    /**
     * Code to emoji code point. Longer codes come first, so ":-)" is replaced before ":)" could
     * match inside it.
     */
    private static final LinkedHashMap<String, Integer> SMILES = new LinkedHashMap<>();

    static {
        SMILES.put(":-)", 0x1F642);
        SMILES.put(":-(", 0x1F641);
        SMILES.put(";-)", 0x1F609);
        SMILES.put(":-D", 0x1F603);
        SMILES.put(":-P", 0x1F61B);
        SMILES.put(":-O", 0x1F62E);
        SMILES.put(":'(", 0x1F622);
        SMILES.put(":)", 0x1F642);
        SMILES.put(":(", 0x1F641);
        SMILES.put(";)", 0x1F609);
        SMILES.put(":D", 0x1F603);
        SMILES.put(":P", 0x1F61B);
        SMILES.put(":O", 0x1F62E);
        SMILES.put("<3", 0x2764);
    }

    /**
     * Sets the string resource on the text view with its smiley codes replaced by emoji.
     */
    public static void addSmiles(int stringResId, TextView textView) {
        textView.setText(addSmiles(textView.getContext().getString(stringResId)));
    }

    /**
     * Returns the text with every known smiley code replaced by its emoji. Null gives null.
     */
    private static String addSmiles(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (Map.Entry<String, Integer> smile : SMILES.entrySet()) {
            result = result.replace(smile.getKey(), new String(Character.toChars(smile.getValue())));
        }
        return result;
    }
}
