/*
 * Stand-in for the file chooser library's provider interface, which no registry serves: only the
 * filter modes the app asks for.
 */
package group.pals.android.lib.ui.filechooser.services;

public interface IFileProvider {

	enum FilterMode {
		FilesOnly, DirectoriesOnly
	}
}
