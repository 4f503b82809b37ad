/*
 * Lists the files kept under the app's external "attachments" folder as a three-column grid,
 * newest first, and lets the user open, share or delete them. DownloadAdapter builds a list of
 * FileInfo from that folder's layout. Each top-level entry is either a plain file or a subfolder,
 * where a downloading.flag file marks a download still in progress. ViewHolder binds one entry to
 * a tile and handles its tap, long press and popup menu. Pulling down rescans the folder and
 * redraws the whole list. Files are opened with QbSdk's file reader and shared through the app's
 * FileProvider authority.
 */
package com.galvevio.mclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class DownloadsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeRefreshLayout;
    DownloadAdapter downloadAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the Up arrow, which reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        swipeRefreshLayout = findViewById(R.id.downloads_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.downloads_recycler_view);

        int numberOfColumns = 3;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numberOfColumns, RecyclerView.VERTICAL, false);
        downloadAdapter = new DownloadAdapter(this);
        recyclerView.setAdapter(downloadAdapter);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Home is acted on, and it closes the screen; every item is reported as consumed by
        // returning true.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // The rescan runs synchronously on this thread, so the refresh spinner can be stopped
        // straight after it.
        downloadAdapter.refresh();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * One grid entry: the file shown, whether it is still downloading, and its type derived from
     * the extension.
     */
    private class FileInfo{
        public File file;
        public boolean downloading;
        public String name;

        //1-图片，2-视频，3-word，4-ppt，5-excel，6-pdf，99-其他
        public int type;
        /**
         * Lower-cased and including the dot, taken from the last dot in the name, so
         * "Report.Final.DOCX" gives ".docx" and type WORD. It stays null when the name has no dot.
         */
        public String extension;
        public final static int
                IMAGE = 1,
                VIDEO = 2,
                WORD = 3,
                PPT = 4,
                EXCEL = 5,
                PDF = 6,
                OTHER = 99;

        public FileInfo(File file, boolean downloading){
            this.file = file;
            this.downloading = downloading;
            this.name = file.getName();

            int pos = this.name.lastIndexOf('.');
            if(pos >= 0){
                this.extension = this.name.substring(pos).toLowerCase();
            }

            // A null String in a switch would throw, so a missing extension is mapped to "" and
            // falls through to OTHER. An extension that is only "." also ends up as OTHER.
            switch(this.extension == null ? "" : this.extension){
                case ".jpg":
                case ".jpeg":
                case ".gif":
                case ".png":
                    this.type = IMAGE;
                    break;
                case ".mp4":
                    this.type = VIDEO;
                    break;
                case ".doc":
                case ".docx":
                    this.type = WORD;
                    break;
                case ".ppt":
                case ".pptx":
                    this.type = PPT;
                    break;
                case ".xls":
                case ".xlsx":
                    this.type = EXCEL;
                    break;
                case ".pdf":
                    this.type = PDF;
                    break;
                default:
                    this.type = OTHER;
            }
        }
    }

    /**
     * Holds the current FileInfo list for the grid; ViewHolder calls back into remove after a
     * delete.
     */
    private class DownloadAdapter extends RecyclerView.Adapter<ViewHolder> {

        private DownloadsActivity activity;
        private ArrayList<FileInfo> downloadFiles;

        public DownloadAdapter(DownloadsActivity activity){
            this.activity = activity;
            // Loading happens in the constructor, so the grid has data at its first layout.
            loadFiles();
        }

        /**
         * Rebuilds the list from scratch on every call. Each child of the attachments folder is
         * classified by how many entries it contains.
         */
        private void loadFiles(){
            downloadFiles = new ArrayList<>();
            File attachmentsFolder = getExternalFilesDir("attachments");
            for(File downloadFolder : attachmentsFolder.listFiles()){
                File[] files = downloadFolder.listFiles();
                // listFiles returns null for something that is not a directory, so a plain file at
                // the top level is listed as a finished file.
                if(files == null){
                    //文件
                    downloadFiles.add(new FileInfo(downloadFolder, false));
                }
                else if(files.length == 1){
                    //下载完成
                    downloadFiles.add(new FileInfo(files[0], false));
                } else if(files.length == 2){
                    //下载中
                    if (files[0].getName().equals("downloading.flag")) {
                        downloadFiles.add(new FileInfo(files[1], true));
                    } else if (files[1].getName().equals("downloading.flag")){
                        downloadFiles.add(new FileInfo(files[0], true));
                    } else{
                        for (File file : files) {
                            downloadFiles.add(new FileInfo(file, false));
                        }
                    }
                } else{
                    //文件夹
                    for (File file : files) {
                        downloadFiles.add(new FileInfo(file, false));
                    }
                }
            }

            //最新的在前
            Collections.sort(downloadFiles, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo fileInfo1, FileInfo fileInfo2) {
                    long fileInfo1Time = fileInfo1.file.lastModified();
                    long fileInfo2Time = fileInfo2.file.lastModified();
                    if(fileInfo2Time < fileInfo1Time){
                        return -1;
                    }
                    else if(fileInfo1Time == fileInfo2Time){
                        return 0;
                    }
                    else{
                        return 1;
                    }
                }
            });
        }

        /**
         * Replaces the list and then redraws every row, since the new list may differ anywhere.
         */
        public void refresh(){
            loadFiles();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_item, null);
            return new ViewHolder(this, view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            FileInfo downloadFile = downloadFiles.get(i);
            // The position is handed to the holder so the delete menu can later remove this exact
            // row.
            viewHolder.bindFile(activity, downloadFile,i);
        }

        @Override
        public int getItemCount() {
            return downloadFiles.size();
        }

        /**
         * notifyDataSetChanged after the removal rebinds every visible row, which refreshes the
         * positions the holders stored. Without it, rows below the removed one would keep
         * positions that are one too high.
         */
        public void remove(int position){
            downloadFiles.remove(position);
            notifyItemRemoved(position);
            notifyDataSetChanged();
        }
    }

    /**
     * One tile. It remembers the FileInfo and position it was last bound to, so its click and menu
     * handlers act on the current entry even after recycling.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView iconImageView;
        TextView fileNameTextView;
        TextView dateTextView;
        TextView fileSizeTextView;

        DownloadAdapter adapter;
        FileInfo downloadFile;
        int position;

        public ViewHolder(DownloadAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            iconImageView = itemView.findViewById(R.id.download_item_file_icon);
            fileNameTextView = itemView.findViewById(R.id.download_item_file_name);
            dateTextView = itemView.findViewById(R.id.download_item_date);
            fileSizeTextView = itemView.findViewById(R.id.download_item_file_size);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bindFile(Activity activity, FileInfo downloadFile, int position){
            this.downloadFile = downloadFile;
            this.position = position;
            this.fileNameTextView.setText(downloadFile.file.getName());
            this.fileSizeTextView.setText(Util.formatFileSize(downloadFile.file.length()));
            this.dateTextView.setText(getLastModifiedDate(downloadFile.file));

            if(downloadFile.downloading){
                // Names of unfinished downloads are drawn in the error colour.
                fileNameTextView.setTextColor(getResources().getColor(R.color.colorTextError));
            }
            else{
                //the row's other labels keep the default colour
                fileNameTextView.setTextColor(dateTextView.getTextColors());
            }

            if(downloadFile.type == FileInfo.IMAGE){
                //a recycled row shows no old icon while its image is compressed
                this.iconImageView.setImageDrawable(null);
                // The thumbnail is produced asynchronously by Luban and arrives in onSuccess as a
                // separate compressed file.
                Luban.with(activity)
                        .load(downloadFile.file)
                        .ignoreBy(100)
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(File file) {
                                //the row may since have been bound to another file
                                if(ViewHolder.this.downloadFile != downloadFile){
                                    return;
                                }
                                // The compressed file is exposed through the app's provider
                                // authority, and the icon is loaded from that content URI.
                                Uri fileUri = FileProvider.getUriForFile(activity, "com.galvevio.mclient.provider", file);
                                iconImageView.setImageURI(fileUri);
                            }

                            // On a compression error the icon stays empty, as cleared above.
                            @Override
                            public void onError(Throwable e) {
                            }
                        })
                        .launch();
            }
            else if(downloadFile.type == FileInfo.VIDEO){
                // Every non-image type gets a fixed drawable; OTHER and any unknown value use the
                // "none" icon.
                this.iconImageView.setImageResource(R.drawable.download_filetype_video);
            }
            else if(downloadFile.type == FileInfo.WORD){
                this.iconImageView.setImageResource(R.drawable.download_filetype_word);
            }
            else if(downloadFile.type == FileInfo.PPT){
                this.iconImageView.setImageResource(R.drawable.download_filetype_ppt);
            }
            else if(downloadFile.type == FileInfo.EXCEL){
                this.iconImageView.setImageResource(R.drawable.download_filetype_excel);
            }
            else if(downloadFile.type == FileInfo.PDF){
                this.iconImageView.setImageResource(R.drawable.download_filetype_pdf);
            }
            else{
                this.iconImageView.setImageResource(R.drawable.download_filetype_none);
            }
        }

        /**
         * One pair of formatters per holder. Both are used only from bind calls, so they are not
         * shared across threads.
         */
        SimpleDateFormat dateOnlyDateFormat = new SimpleDateFormat("yyyy/M/d");
        SimpleDateFormat timeOnlyDateFormat = new SimpleDateFormat("今天 HH:mm:ss");
        /**
         * Formats both the current time and the modification time as a day string. Equal strings
         * mean the file changed today on the local calendar, and then the time with the "today"
         * label is shown instead of the day without leading zeros.
         */
        private String getLastModifiedDate(File file){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(file.lastModified());

            String now = dateOnlyDateFormat.format(new Date());
            String date = dateOnlyDateFormat.format(cal.getTime());
            if(now.equals(date)){
                return timeOnlyDateFormat.format(cal.getTime());
            }
            else{
                return date;
            }
        }

        @Override
        public void onClick(View v) {
            // Unfinished downloads are not opened; a toast naming the file is shown instead.
            if(downloadFile.downloading) {
                Toast.makeText(v.getContext(), "文件在下载中，请稍候查看 " + downloadFile.file.getName(), Toast.LENGTH_LONG).show();
                return;
            }

            // Opens the file by absolute path in QbSdk's file reader, with no extra settings or
            // callback.
            QbSdk.openFileReader(v.getContext(), downloadFile.file.getAbsolutePath(), null, null);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the ordinary click handler does not also
            // run.
            showPopupMenu(v);
            return true;
        }
        private void showPopupMenu(View v){
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.layout.downloads_popmenu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.downloads_item_view:
                            // Uses the same guard as onClick, so a partial file is never opened
                            // from the menu either.
                            if(downloadFile.downloading) {
                                Toast.makeText(v.getContext(), "文件在下载中，请稍候查看 " + downloadFile.file.getName(), Toast.LENGTH_LONG).show();
                                return true;
                            }

                            QbSdk.openFileReader(v.getContext(), downloadFile.file.getAbsolutePath(), null, null);
                            break;
                        case R.id.downloads_item_share:
                            if(downloadFile.downloading) {
                                Toast.makeText(v.getContext(), "文件在下载中，请稍候分享 " + downloadFile.file.getName(), Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Shares a content URI from the app's provider with read and write
                            // grants and a generic MIME type, wrapped in a system chooser.
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setAction(Intent.ACTION_SEND);
                            Uri fileUri = FileProvider.getUriForFile(v.getContext(), "com.galvevio.mclient.provider", downloadFile.file);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            v.getContext().startActivity(Intent.createChooser(intent, "分享"));
                            break;
                        case R.id.downloads_item_delete:
                            // The toast is shown before the delete, whatever its outcome.
                            Toast.makeText(v.getContext(),"删除 " + downloadFile.file.getName(), Toast.LENGTH_LONG).show();
                            // The parent folder is removed only after its file is deleted.
                            // File.delete removes a directory only when it is empty, and for a
                            // top-level file the parent is the attachments folder itself.
                            if(downloadFile.file.delete()){
                                downloadFile.file.getParentFile().delete();
                            }
                            // The row is dropped from the list whether or not the file was
                            // actually deleted.
                            adapter.remove(position);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        }
    }
}
