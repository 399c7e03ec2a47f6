/*
 * Dialog that lets the user pick one of nine folder styles for a FloatingCusPage. The Context it
 * is built with must be that page, because the constructor casts it. The layout, view lookups and
 * click listeners are set up on the first show and kept for later shows. A click on a folder
 * passes that folder's index to the page and closes the dialog. The cancel button shares the same
 * listener and only closes it.
 */
package com.sysatix.floating.touch;

import android.content.Context;
import android.view.View;

public class FolderPickerDialog extends CustomDialog implements View.OnClickListener {

    private FloatingCusPage page;
    private View defaultFolder;
    private View orangeFolder;
    private View yellowFolder;
    private View appsFolder;
    private View settingFolder;
    private View musicFolder;
    private View readerFolder;
    private View socialFolder;
    private View gameFolder;
    private View dialogView;

    public FolderPickerDialog(Context context) {
        super(context);
        // Any other kind of context fails here with a ClassCastException.
        page = (FloatingCusPage) context;
    }

    @Override
    public void onClick(View v) {
        // When the page reports a fast click, nothing is selected and the dialog stays open.
        if (!page.isFastClick()) {
            if (v == defaultFolder) {
                // The indices do not follow the field order: apps is 1, setting 2, yellow 3,
                // orange 4, game 5, music 6, reader 7 and social 8.
                page.selectFolder(0);
            } else if (v == orangeFolder) {
                page.selectFolder(4);
            } else if (v == yellowFolder) {
                page.selectFolder(3);
            } else if (v == appsFolder){
                page.selectFolder(1);
            } else if (v == settingFolder) {
                page.selectFolder(2);
            } else if (v == gameFolder) {
                page.selectFolder(5);
            } else if (v == musicFolder) {
                page.selectFolder(6);
            } else if (v == readerFolder) {
                page.selectFolder(7);
            } else if (v == socialFolder) {
                page.selectFolder(8);
            }

            dismiss();
        }

    }

    @Override
    public void show() {
        super.show();

        // dialogView also marks whether setup has been done. Setup runs after super.show, and the
        // found views and listeners are reused on every later show.
        if (dialogView == null) {
            // init dialog
            setButtons(page.getString(R.string.cancel), this, null, null);
            setTitle(R.string.select_folder);
            setTitleIcon(page.getResources().getDrawable(R.drawable.ic_popup_question));
            dialogView = inflateCustomView(R.layout.select_folder_dlg, true);
            defaultFolder = dialogView.findViewById(R.id.folder_def);
            orangeFolder = dialogView.findViewById(R.id.folder_orange);
            yellowFolder = dialogView.findViewById(R.id.folder_yellow);
            appsFolder = dialogView.findViewById(R.id.folder_apps);
            settingFolder = dialogView.findViewById(R.id.folder_setting);
            gameFolder = dialogView.findViewById(R.id.folder_game);
            musicFolder = dialogView.findViewById(R.id.folder_music);
            readerFolder = dialogView.findViewById(R.id.folder_reader);
            socialFolder = dialogView.findViewById(R.id.folder_social);
            defaultFolder.setOnClickListener(this);
            orangeFolder.setOnClickListener(this);
            yellowFolder.setOnClickListener(this);
            appsFolder.setOnClickListener(this);
            settingFolder.setOnClickListener(this);
            gameFolder.setOnClickListener(this);
            musicFolder.setOnClickListener(this);
            readerFolder.setOnClickListener(this);
            socialFolder.setOnClickListener(this);
        }
    }
}
