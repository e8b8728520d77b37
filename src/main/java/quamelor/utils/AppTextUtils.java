/*
 * Turns raw post text into styled, clickable content for TextViews and shrinks a label until it
 * fits on one line. checkLinksAndSetText does most of the work. It cuts the text to a given number
 * of lines with a clickable ellipsis, then finds hashtags, mentions, URLs and optionally emails,
 * and attaches a ClickableSpan to each. The spans call back into BaseActivity to open a browser,
 * email, tag feed or profile. Every span-bearing view gets the shared AppLinkMovementMethod, which
 * fires a span only on a short tap and highlights it while pressed. checkLongUsernameOrHashTag
 * widens mention ranges across '.' and '-' joins.
 */
package quamelor.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.twitter.Extractor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.interfaces.TextViewEllipsisInterface;
import quamelor.models.apimodels.Peer;
import quamelor.utils.helpers.ViewHelper;

public class AppTextUtils {

    /**
     * Lower bound in pixels for the shrinking loop; it is compared with the truncated result of
     * getTextSize, so shrinking stops at 12px even if the text still wraps.
     */
    private static final int MIN_FONT_SIZE_TO_SEE_ALL_TEXT_IN_PX = 12;

    /**
     * Must run on the UI thread. The result appears only after one or more layout passes, because
     * the listener shrinks the font one pixel per pass.
     */
    public static void setTextSizeToSeeAllTextAtSingleLine(final TextView textView, final String text){
        ViewHelper.assertUiThread();
        // Kept invisible until the last pass, so the intermediate font sizes are never shown.
        textView.setVisibility(View.INVISIBLE);
        textView.setText(text);
        // Wrapping is enabled during measuring so that getLineCount reports whether the text needs
        // more than one line at the current size.
        textView.setSingleLine(false);
        textView.setEllipsize(null);
        // Each setTextSize call triggers a new layout, which calls this listener again, so the
        // loop continues until the text fits or hits the floor.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int tagsLinesCount = textView.getLineCount();
                // Example: a 16px text that wraps at 16 and 15 but fits at 14 takes three passes:
                // 16 to 15, 15 to 14, then the else branch.
                int textSizeToSeeAllText = (int) textView.getTextSize();
                if (textSizeToSeeAllText > MIN_FONT_SIZE_TO_SEE_ALL_TEXT_IN_PX && tagsLinesCount > 1){
                    textSizeToSeeAllText = textSizeToSeeAllText - 1;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeToSeeAllText);
                } else {
                    // Final state. If the floor was hit and the text still wraps, the end is cut
                    // with an ellipsis instead.
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setVisibility(View.VISIBLE);
                    // Without this removal the listener would stay attached and re-run the
                    // single-line setup on every later layout.
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private static Extractor.Entity checkLongUsernameOrHashTag(boolean isHashTag, String text, Extractor.Entity entity, Extractor.Entity nextEntity){
        if (entity != null && text != null){
            int startIndex = entity.getEnd() + 1;
            // The character right after the entity must be a separator, and at least one character
            // must follow it.
            if (startIndex < text.length() && (text.charAt(entity.getEnd()) == '.' || text.charAt(entity.getEnd()) == '-')){
                int endIndex;
                // The search is limited to the next mention's start so the widened range cannot
                // swallow it.
                if (nextEntity != null && nextEntity.getStart() < text.length()){
                    endIndex = nextEntity.getStart();
                } else {
                    endIndex = text.length();
                }
                // Skips any run of separators and stops at the first other character, checking
                // only that one position.
                do {
                    if (text.charAt(startIndex) != '.' && text.charAt(startIndex) != '-'){
                        String textToCheck;
                        if (isHashTag){
                            textToCheck = "#" + text.substring(startIndex, endIndex);
                        } else {
                            textToCheck = "@" + text.substring(startIndex, endIndex);
                        }
                        Extractor extractor = new Extractor();
                        List<Extractor.Entity> mentionedScreenNames = extractor.extractMentionedScreennamesWithIndices(textToCheck);
                        // Accepted only when the extractor finds a non-empty name; otherwise the
                        // entity is returned as it was.
                        if (mentionedScreenNames.size() != 0 && mentionedScreenNames.get(0).getValue() != null && mentionedScreenNames.get(0).getValue().length() > 0){
                            String addValue = mentionedScreenNames.get(0).getValue();
                            // The kept prefix runs from just after the '@' or '#' up to the
                            // resumed name, including the separators, so the range stays
                            // contiguous in the text.
                            String value = text.substring(entity.getStart() + 1, startIndex) + addValue;
                            int end = entity.getStart() + 1 + value.length();
                            Extractor.Entity e = new Extractor.Entity(entity.getStart(), end, value, Extractor.Entity.Type.MENTION);
                            // Recursion handles longer chains such as "a.b-c", one separator run
                            // per call.
                            entity = checkLongUsernameOrHashTag(isHashTag, text, e, nextEntity);
                        }
                        break;
                    }
                    startIndex++;
                } while (startIndex != endIndex);
            }
        }
        return entity;
    }

    /**
     * Same as the full form with links openable, hashtags and mentions detected, and no email
     * detection.
     */
    public static void checkLinksAndSetText(final BaseActivity ctx, TextView textView, String text, final boolean isCheckLinks, int maxLines, int textViewW, final TextViewEllipsisInterface textViewEllipsisInterface){
        checkLinksAndSetText(ctx, textView, text, isCheckLinks, true, maxLines, textViewW, textViewEllipsisInterface);
    }

    /**
     * Same as the full form with hashtags and mentions detected and emails not detected.
     */
    public static void checkLinksAndSetText(final BaseActivity ctx, TextView textView, String text, final boolean isCheckLinks, final boolean isOpenLinks, int maxLines, int textViewW, final TextViewEllipsisInterface textViewEllipsisInterface){
        checkLinksAndSetText(ctx, textView, text, isCheckLinks, isOpenLinks, maxLines, textViewW, textViewEllipsisInterface, false, false);
    }

    /**
     * When maxLines > 0, text is measured with the view's Paint against textViewW pixels and cut
     * to that many lines plus a clickable ellipsis. Spans are then added to the resulting text.
     * isOnlyLinks skips hashtags and mentions, isCheckLinks enables URLs, isCheckEmail enables
     * emails, and isOpenLinks controls whether taps on those spans do anything.
     */
    public static void checkLinksAndSetText(final BaseActivity ctx, TextView textView, String text, final boolean isCheckLinks, final boolean isOpenLinks, int maxLines, int textViewW, final TextViewEllipsisInterface textViewEllipsisInterface, boolean isOnlyLinks, boolean isCheckEmail){
        if (textView != null){
            // Null text is passed straight through, and no movement method is set.
            if (text == null){
                textView.setText(text);
            } else {
                String lastLine = "";
                int ellipsisLen = 0;
                SpannableString ss = null;
                ClickableSpan clickableSpanEllipsis = null;
                // Emulates line breaking by hand. numChars ends as the exclusive end of the last
                // kept line, or exceeds text.length() when everything fits.
                if (maxLines > 0){
                    Paint paint = textView.getPaint();
                    int numChars = 0;
                    // The increment at the top moves past the previous line's end, so start is the
                    // first index of this line.
                    for (int i = 0; i < maxLines; i++){
                        numChars++;
                        int start = numChars - 1;
                        while (numChars <= text.length()){
                            char c = text.charAt(numChars - 1);
                            if (c == '\r' || c == '\n'){
                                break;
                            }
                            // On overflow, the last character is dropped so the line fits, unless
                            // it is the only character, so each line keeps at least one character.
                            if (paint.measureText(text, start, numChars) > textViewW){
                                if (numChars > start + 1){
                                    numChars--;
                                }
                                break;
                            } else {
                                numChars++;
                            }
                        }
                        // Breaking here leaves ss null, so the whole text is shown without an
                        // ellipsis. An empty text also ends here on the first pass.
                        if (numChars > text.length()){
                            break;
                        }
                        char c = text.charAt(numChars - 1);
                        if (c == ' ' || c == '\r' || c == '\n'){
                            lastLine = text.substring(start, numChars).toString();
                        } else {
                            // Word wrap for lines before the last. The line is moved back to the
                            // last space or line break after start. If none exists the hard cut is
                            // kept.
                            if (i < maxLines - 1){
                                int tempNumChars = numChars - 1;
                                while (tempNumChars > start){
                                    c = text.charAt(tempNumChars);
                                    if (c == ' ' || c == '\r' || c == '\n'){
                                        break;
                                    }
                                    tempNumChars--;
                                }
                                if (tempNumChars != start){
                                    numChars = tempNumChars;
                                }
                            }
                            lastLine = text.substring(start, numChars).toString();
                        }
                    }
                    // True only when the loop ran out of lines before reaching the end of the
                    // text, so the text must be cut.
                    if (numChars <= text.length()){
                        int len = numChars;
                        String ellipsis = ctx.getString(R.string.ellipsis);
                        ellipsisLen = ellipsis.length();
                        // If the last line plus ellipsis would be wider than the view, as many
                        // characters as the ellipsis has are dropped to make room.
                        if (paint.measureText(lastLine + ellipsis, 0, lastLine.length() + ellipsisLen) > textViewW && numChars > ellipsisLen){
                            len = len - ellipsisLen;
                        }
                        // Strips trailing spaces and line breaks so the ellipsis follows the last
                        // visible word. Index 0 is never removed.
                        for (int i = len - 1; i > 0; i--){
                            char c = text.charAt(i);
                            if (c == ' ' || c == '\r' || c == '\n'){
                                len--;
                            } else {
                                break;
                            }
                        }
                        text = text.substring(0, len) + ellipsis;
                        ss = new SpannableString(text);
                        // The ellipsis span only notifies the listener. It is drawn in light grey
                        // without underline, and linkColor is set before super because
                        // ClickableSpan.updateDrawState paints with linkColor.
                        clickableSpanEllipsis = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                if (textViewEllipsisInterface != null){
                                    textViewEllipsisInterface.onTextViewEllipsisClick();
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.linkColor = ContextCompat.getColor(ctx, R.color.light_light_grey_color);
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }
                        };
                    }
                }
                if (ss == null)
                    ss = new SpannableString(text);
                if (clickableSpanEllipsis != null)
                    ss.setSpan(clickableSpanEllipsis, text.length() - ellipsisLen, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Set even when no span is added, so the ellipsis and later spans respond to taps
                // through the shared method.
                textView.setMovementMethod(AppLinkMovementMethod.getInstance());

                Extractor extractor = new Extractor();

                List<Extractor.Entity> hashTags = new ArrayList<Extractor.Entity>();
                List<Extractor.Entity> mentionedScreenNames = new ArrayList<Extractor.Entity>();

                if (!isOnlyLinks) {
                    // insert spaces between attached hashtags so each one is extracted, then shift indices back
                    ArrayList<Integer> spacesAdded = new ArrayList<Integer>();
                    // split drops trailing empty strings, so a final '#' is lost here and restored
                    // below.
                    String[] parts = text.split("#");
                    int len = 0;
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        if (part != null) {
                            if (i > 0) {
                                String prevPart = parts[i - 1];
                                if (prevPart == null) prevPart = "";
                                // A space is added before each '#' not already preceded by one. A
                                // leading '#' is left alone, since it gives an empty first part at
                                // i == 1.
                                if ((prevPart.length() != 0 || i != 1)
                                        && (prevPart.length() == 0 || prevPart.charAt(prevPart.length() - 1) != ' ')) {
                                    parts[i - 1] = prevPart + " ";
                                    len = len + 1;
                                    // Records the index of the inserted space in the rebuilt
                                    // string; len tracks the rebuilt length so far.
                                    spacesAdded.add(len - 1);
                                }
                            }
                            // Counts the '#' that the join will put back before every part but the
                            // first.
                            if (i != 0)
                                len = len + 1;
                            len = len + part.length();
                        }
                    }
                    String textWithRightHashTags = "";
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        if (part != null) {
                            if (i != 0)
                                textWithRightHashTags += "#";
                            textWithRightHashTags += part;
                        }
                    }
                    if (text.length() > 0 && text.charAt(text.length() - 1) == '#'){
                        textWithRightHashTags += "#";
                    }

                    // Indices here refer to textWithRightHashTags, not to text, so they are
                    // shifted back below.
                    hashTags = extractor.extractHashtagsWithIndices(textWithRightHashTags);

                    // Example: "a#b#c" becomes "a #b #c" with spaces at 1 and 4. "#b" at [2,4)
                    // shifts to [1,3) and "#c" at [5,7) shifts to [3,5), matching the original
                    // text.
                    for (int i = 0; i < hashTags.size(); i++) {
                        Extractor.Entity hashTag = hashTags.get(i);
                        int start = hashTag.getStart();
                        int end = hashTag.getEnd();
                        boolean isNewEntity = false;
                        // Each inserted space before a position moves that position back by one.
                        // isNewEntity records whether any shift happened.
                        for (int j = spacesAdded.size() - 1; j >= 0; j--) {
                            Integer index = spacesAdded.get(j);
                            if (start > index) {
                                start--;
                                isNewEntity = true;
                            }
                            if (end > index) {
                                end--;
                                isNewEntity = true;
                            }
                        }
                        if (isNewEntity) {
                            Extractor.Entity e = new Extractor.Entity(start, end, hashTag.getValue(), Extractor.Entity.Type.HASHTAG);
                            hashTags.set(i, e);
                        }
                    }

                    // Hashtags that lie inside a web link in text, such as its '#' part, are dropped.
                    List<Extractor.Entity> urlsInText = extractor.extractURLsWithIndices(text);
                    // Iterates backwards so that removing an element does not skip the next one.
                    for (int i = hashTags.size() - 1; i >= 0; i--) {
                        for (Extractor.Entity url : urlsInText) {
                            if (hashTags.get(i).getStart() < url.getEnd() && hashTags.get(i).getEnd() > url.getStart()) {
                                hashTags.remove(i);
                                break;
                            }
                        }
                    }

                    // Mentions come from the unmodified text, so their indices need no shift.
                    mentionedScreenNames = extractor.extractMentionedScreennamesWithIndices(text);
                }

                List<Extractor.Entity> urls = new ArrayList<Extractor.Entity>();

                if (isCheckLinks) {
                    urls = extractor.extractURLsWithIndices(text);
                }

                //LINKED EMAILS
                List<String> emails = new ArrayList<String>();
                if (isCheckEmail) {
                    // Matches are spanned straight away, so emails get links even when no hashtag,
                    // mention or URL is found below.
                    Matcher m = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+").matcher(text);
                    while (m.find()) {
                        final String email = m.group();
                        int start = m.start();
                        int end = m.end();

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                if (isOpenLinks) {
                                    ctx.openEmail(email);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.linkColor = ContextCompat.getColor(ctx, R.color.blue_color);
                                super.updateDrawState(ds);
                            }
                        };
                        ss.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                //SET CLICKABLE LINKS, HASHTAGS AND MENTIONS
                if (hashTags.size() == 0 && mentionedScreenNames.size() == 0 && urls.size() == 0){
                    // ss may still carry the ellipsis and email spans here.
                    textView.setText(ss);
                } else {
                    // URL spans keep the underline, because super.updateDrawState turns it on.
                    for (final Extractor.Entity url : urls) {
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                if (isOpenLinks) {
                                    ctx.openBrowser(url.getValue());
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.linkColor = ContextCompat.getColor(ctx, R.color.blue_color);
                                super.updateDrawState(ds);
                            }
                        };
                        ss.setSpan(clickableSpan, url.getStart(), url.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    for (final Extractor.Entity hashTag : hashTags) {
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                if (isOpenLinks) {
                                    ctx.openPostForTag(hashTag.getValue());
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.linkColor = ContextCompat.getColor(ctx, R.color.blue_color);
                                super.updateDrawState(ds);
                                // Underline is turned off after super, which would otherwise
                                // enable it.
                                ds.setUnderlineText(false);
                            }
                        };
                        ss.setSpan(clickableSpan, hashTag.getStart(), hashTag.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    for (int i = 0; i < mentionedScreenNames.size(); i++) {
                        final Extractor.Entity mentionedScreenNameTemp = mentionedScreenNames.get(i);

                        // The next mention bounds the widening, and the widened range is the one
                        // spanned and opened.
                        final Extractor.Entity mentionedScreenName = checkLongUsernameOrHashTag(false, text, mentionedScreenNameTemp, (i + 1 < mentionedScreenNames.size()) ? mentionedScreenNames.get(i + 1) : null);

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                if (isOpenLinks){
                                    ctx.openUserProfile(mentionedScreenName.getValue());
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.linkColor = ContextCompat.getColor(ctx, R.color.blue_color);
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }
                        };
                        ss.setSpan(clickableSpan, mentionedScreenName.getStart(), mentionedScreenName.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textView.setText(ss);
                }
            }
        }
    }

    /**
     * LinkMovementMethod variant that fires a span only on a short press and selects its range
     * while it is held down.
     */
    public static class AppLinkMovementMethod extends LinkMovementMethod {

        /**
         * Press length limit, in the units returned by Utils.getCurrentTime; a release at or after
         * this delay does not click.
         */
        private static final int MIN_INTERVAL_FOR_LONG_CLICK = 500;
        /**
         * Kept in the shared instance, so it is shared by every TextView that uses this method.
         */
        private long actionDownTime;

        private static AppLinkMovementMethod sInstance;

        /**
         * Created lazily on first call and reused afterwards.
         */
        public static MovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new AppLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Converts the touch point from view coordinates to layout coordinates by removing
                // padding and adding scroll.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Only spans covering the touched character offset are found; when several
                // overlap, the first returned one is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP){
                        if (Utils.getCurrentTime() - actionDownTime < MIN_INTERVAL_FOR_LONG_CLICK){
                            link[0].onClick(widget);
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        actionDownTime = Utils.getCurrentTime();
                        // Selecting the span range shows the pressed highlight until the next
                        // touch elsewhere clears it.
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                    // Consumes the event so the base class does not handle span touches itself.
                    return true;
                }
                else {
                    // Touches outside any span clear the highlight and fall through to normal
                    // handling.
                    Selection.removeSelection(buffer);
                }
            }

            return super.onTouchEvent(widget, buffer, event);
        }
    }

    public static void formatCountAndSetText(TextView textView, int count){
        if (textView != null){
            // Plain decimal text with no grouping or abbreviation.
            textView.setText(count + "");
        }
    }

    /**
     * Makes the whole text one link to the user's profile. With empty text, or a null ctx or user,
     * the text is set without a span.
     */
    public static void setProfileLink(final BaseActivity ctx, TextView textView, final String text, final Peer user){
        if (textView != null){
            if (!TextUtils.isEmpty(text) && ctx != null && user != null){
                SpannableString ss = new SpannableString(text);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        ctx.openUserProfile(user);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // super is not called, so linkColor is not applied and the text keeps its
                        // normal colour without underline.
                        ds.setUnderlineText(false);
                    }
                };
                ss.setSpan(clickableSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(ss);
                textView.setMovementMethod(AppLinkMovementMethod.getInstance());
                // A transparent highlight hides the selection that AppLinkMovementMethod sets on
                // touch-down.
                textView.setHighlightColor(Color.TRANSPARENT);
            } else {
                textView.setText(text);
            }
        }
    }
}
