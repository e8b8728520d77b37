package quamelor.views;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.util.AttributeSet;

import quamelor.models.apimodels.SearchResultItem;

/**
 * Text field with "#hashtag" and "@user" suggestions for the word being typed. Picking a
 * suggestion replaces only that word (from its last "#" or "@" up to the cursor) with the chosen
 * "#tag" or "@nick" and a space; the rest of the text stays.
 */
public class AppAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public AppAutoCompleteTextView(Context context) {
        super(context);
    }

    public AppAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A search result reads as the dropdown shows it: "@nick" for a peer, "#tag" for a hashtag.
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof SearchResultItem) {
            SearchResultItem item = (SearchResultItem) selectedItem;
            if (item.isPeer()) {
                return item.getPeer() != null ? "@" + item.getPeer().getNick() : "";
            }
            return item.getHashtag() != null ? "#" + item.getHashtag().getHashTag() : "";
        }
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * The word is found as AppNetworkManager.promptsSearch finds the query: the last
     * space-separated word before the cursor, from its last "#" (or, without one, its last "@").
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        int cursor = getSelectionStart();
        if (cursor < 0 || cursor > editable.length()) {
            cursor = editable.length();
        }

        String beforeCursor = editable.subSequence(0, cursor).toString();
        int wordStart = beforeCursor.lastIndexOf(" ") + 1;
        String word = beforeCursor.substring(wordStart);
        int indexSymbol = word.lastIndexOf("#");
        if (indexSymbol == -1) {
            indexSymbol = word.lastIndexOf("@");
        }
        int start = wordStart + (indexSymbol == -1 ? 0 : indexSymbol);

        String replacement = text + " ";
        editable.replace(start, cursor, replacement);
        setSelection(start + replacement.length());
    }
}
