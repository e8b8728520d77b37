/*
 * A name filter whose include and exclude expressions are Java regular expressions matched against
 * the whole file or directory name. Its factories and constructors only choose which of four lists
 * (file include, file exclude, directory include, directory exclude) to fill and pass them on to
 * the superclass; the matching itself is the two overrides at the end.
 */
package quamelor.utils.helpers.file.filter;

import java.util.List;

import quamelor.utils.helpers.CollectionUtils;

public class FileNameMatch extends FileFilterBase {

	/**
	 * Each static factory fills only the list or lists it names and passes null for the rest.
	 */
	public static FileNameMatch excludeFileInstance(String... fileExcludeExpressions) {
		return new FileNameMatch(null, CollectionUtils.toList(fileExcludeExpressions), null, null);
	}

	public static FileNameMatch excludeDirInstance(String... dirsExcludeExpressions) {
		return new FileNameMatch(null, null, null, CollectionUtils.toList(dirsExcludeExpressions));
	}

	public static FileNameMatch dirInstance(String... dirIncludeExpressions) {
		return new FileNameMatch(null, null, CollectionUtils.toList(dirIncludeExpressions), null);
	}

	public static FileNameMatch dirInstance(List<String> dirsIncludeExpressions, List<String> dirExcludeExpressions) {
		return new FileNameMatch(null, null, dirsIncludeExpressions, dirExcludeExpressions);
	}

	public FileNameMatch() {
		super();
	}

	public FileNameMatch(String... fileIncludeExpressions) {
		super(fileIncludeExpressions);
	}

    public FileNameMatch(List<String> fileIncludeExpressions) {
        super(fileIncludeExpressions);
    }

	public FileNameMatch(List<String> fileIncludeExpressions, List<String> fileExcludeExpressions) {
		super(fileIncludeExpressions, fileExcludeExpressions);
	}

	/**
	 * includeDirs is passed on to the superclass unchanged together with the file include
	 * expressions.
	 */
	public FileNameMatch(boolean includeDirs, String... fileIncludeExpressions) {
		super(includeDirs, fileIncludeExpressions);
	}

	public FileNameMatch(boolean includeDirs, List<String> fileIncludeExpressions) {
		super(includeDirs, fileIncludeExpressions);
	}

	public FileNameMatch(boolean includeDirs, List<String> fileIncludeExpressions, List<String> fileExcludeExpressions) {
		super(includeDirs, fileIncludeExpressions, fileExcludeExpressions);
	}

	public FileNameMatch(List<String> fileIncludeList, List<String> fileExcludeList, List<String> dirIncludeList, List<String> dirExcludeList) {
		super(fileIncludeList, fileExcludeList, dirIncludeList, dirExcludeList);
	}

	/**
	 * String.matches needs the whole name to match, not a part: ".*\\.txt" accepts "a.txt", while
	 * ".txt" rejects it because that pattern spans exactly four characters and the name has five.
	 */
	@Override
	protected boolean fileFileNameOperation(String fileNameExpression, String fileName) {
		if (fileName.matches(fileNameExpression)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Directory names use the same whole-name regular expression match as file names.
	 */
	@Override
	protected boolean dirFileNameOperation(String dirNameExpression, String dirName) {
		if (dirName.matches(dirNameExpression)) {
			return true;
		} else {
			return false;
		}
	}
}
