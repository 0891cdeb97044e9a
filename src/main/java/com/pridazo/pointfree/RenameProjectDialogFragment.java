/*
 * Reuses the naming dialog under another title, sends the names to the gallery, and ignores
 * cancel.
 */
package com.pridazo.pointfree;

/**
 * Renames the project selected in the gallery.
 */
public class RenameProjectDialogFragment extends NameProjectDialogFragment {

	@Override
	protected int getTitle() {
		return R.string.rename_project;
	}

	@Override
	protected void save(String name, String author) {
		((GalleryActivity) getActivity()).renameProject(name, author);
	}

	@Override
	protected void cancel() {
	}
}
