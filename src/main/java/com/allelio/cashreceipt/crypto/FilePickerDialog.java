package com.allelio.cashreceipt.crypto;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.model.StoragePaths;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Lists the files of the backup folder whose names end with the extension filter. Picking one
 * dismisses the dialog and hands that file to the listener.
 */
public final class FilePickerDialog {

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    // Set by the caller after construction; read when a file is picked.
    public OnFileSelectedListener listener;
    // Ready to show.
    public final Dialog dialog;

    private final ArrayAdapter<String> adapter;
    private File[] files = new File[0];

    public FilePickerDialog(Activity activity) {
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.Select_Backup)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        listener.onFileSelected(files[which]);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
        setExtensionFilter("");
    }

    public void setExtensionFilter(final String extension) {
        File[] found = new File(StoragePaths.getExternalFolder()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(extension);
            }
        });
        files = found != null ? found : new File[0];
        Arrays.sort(files);
        adapter.clear();
        for (File file : files) {
            adapter.add(file.getName());
        }
    }
}
