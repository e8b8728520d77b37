package quamelor.utils.helpers.text.modify;

import quamelor.utils.common.Modifier;

/**
 * Maps one text line to its replacement, e.g. for FileHelper.readFileStrings.
 */
public interface StringModifier extends Modifier<String> {
}
