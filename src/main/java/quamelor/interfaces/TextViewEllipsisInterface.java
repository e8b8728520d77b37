/*
 * Click callback for an ellipsized text view.
 */
package quamelor.interfaces;

public interface TextViewEllipsisInterface {
	void onTextViewEllipsisClick();
}
