/*
 * Callback that receives uploaded images, either one at a time or as a list.
 */
package de.jaldanex.kleinanzeigen.tasks;

import de.jaldanex.kleinanzeigen.model.UploadedImage;

import java.util.List;

public interface ItemResultHandler {
	void onItem(UploadedImage image);
	void onItemList(List<UploadedImage> images);
}
