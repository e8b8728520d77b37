/*
 * Supplies the library images and reports whether there are any.
 */
package quamelor.interfaces;

import java.util.List;

import quamelor.models.LibraryImage;

public interface LibraryInterface {
    List<LibraryImage> getImages();
    boolean hasLibraryImages();
}
