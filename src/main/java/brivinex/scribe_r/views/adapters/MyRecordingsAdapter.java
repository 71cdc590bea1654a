package brivinex.scribe_r.views.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Representations.MyRecordings;
import brivinex.scribe_r.views.MyRecordsDBHelper;
import brivinex.scribe_r.views.Toasty;

/**
 * DESCRIPTION:
 * An adapter for the recycler view that displays the MyRecordingsActivity Screen
 */

public class MyRecordingsAdapter extends RecyclerView.Adapter<MyRecordingsAdapter.MyViewHolder>{

    /**The list of myRecordings Items to be displayed in the recycler view */
    private ArrayList<MyRecordings> recordings;
    /**The activity context within which the recycler view is created */
    private AppCompatActivity activity;
    /**Handle to perform crud operations on the database to it can display data appropriately*/
    MyRecordsDBHelper dbhelper;

    /**
     * Constructor of the RecyclerView Adapter
     * @param recordings ; List of MyRecordings Items to be displayed in the recyclerview
     * @param activity : Context within which the recycler view is to be launched
     */
    public MyRecordingsAdapter(ArrayList<MyRecordings> recordings, AppCompatActivity activity) {
        this.recordings = recordings;
        this.activity = activity;
        // One helper is shared by every row's delete callbacks.
        dbhelper = new MyRecordsDBHelper();
    }
    /**
     * Returns size of the list to be displayed by the recycler view
     * @return the size of list of MyRecordings items in the recycler view.
     */
    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * Creates the recycler view layout
     * @param parent : creates a view within this parent
     * @param viewType : the view type of the new view
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myrecordings_item_layout,parent,false));
    }

    /**
     * Set Properties and initialize state of the ui elements
     * @param holder : collection of ui elements to be manipulated programatically
     * @param position : the position of the item being populated
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        //initiating the file name
        final String filename = this.recordings.get(position).getName();
        //iniating the file path
        final String filepath = recordings.get(position).getPath();

        // The stored path is concatenated directly with the name, so it must already end with a
        // separator, e.g. "/sdcard/Rec/" + "a.mp4".
        final File f = new File(filepath+filename);
        //Populating the views with their appropriate file data
        holder.name.setText(filename);
        holder.path.setText(filepath);
        // Each bind reads the file's timestamp and media metadata on the calling thread.
        holder.date.setText(getDateLong(filepath+filename));
        holder.duration.setText(getVidRuntime(filepath+filename));

        Glide.with(activity).load(Uri.fromFile(new File(filepath+filename))).
                apply(new RequestOptions().placeholder(R.drawable.ic_local_movies_white_48dp).
                        error(activity.getDrawable(R.drawable.ic_local_movies_white_48dp)).override(300,225)).into(holder.thumb);
        holder.cd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        //Setting Properties for the Share Button Layout
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Existence is checked at click time, so a file removed after binding leads to the
                // delete prompt instead of sharing.
                if(f.exists()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "brivinex.scribe_r.fileprovider", f));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(shareIntent,"Share to"));
                }
                else{
                    new MaterialDialog.Builder(activity)
                        .title("File "+filename+"not found!")
                        .content("Do you want to delete this entry?")
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The entry is found in the database by its date, so the date acts
                                // as the record key.
                                dbhelper.deletefromDB(activity, recordings.get(position).getDate());
                                // position is the one captured at bind time; removeAt below calls
                                // notifyItemRangeChanged so later rows rebind and capture their
                                // new positions.
                                removeAt(position);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                }
            }
        });

        //Setting propoerties for the playback button layout
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(f.exists()) {
                    try {
                        Intent intentPlay = new Intent();
                        intentPlay.setAction(Intent.ACTION_VIEW);
                        // The type is fixed to video/mp4 whatever the file's actual extension is.
                        intentPlay.setDataAndType(FileProvider.getUriForFile(activity, "brivinex.scribe_r.fileprovider", f), "video/mp4");
                        intentPlay.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intentPlay);
                    } catch (ActivityNotFoundException e) {
                        // ACTION_VIEW fails with ActivityNotFoundException when no app on the
                        // device handles the video type.
                        Toasty.makeText(activity, "Please download a video player app from PlayStore", -1);
                    }
                }else{
                    new MaterialDialog.Builder(activity)
                            .title("File "+filename+"not found!")
                            .content("Do you want to delete this entry?")
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dbhelper.deletefromDB(activity, recordings.get(position).getDate());
                                    removeAt(position);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.cancel();
                                }
                            })

                            .show();
                }
            }
        });

        //Setting properties of the delete layout
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(f.exists()) {
                    new MaterialDialog.Builder(activity)
                            .title("Delete " + filename)
                            .content("Are your show you want to delete this file?")
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The database row is removed first, then the file, then the
                                    // list item; the result of f.delete() is not checked, so the
                                    // entry disappears even if the file stays.
                                    dbhelper.deletefromDB(activity, recordings.get(position).getDate());
                                    f.delete();
                                    removeAt(position);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
                else{
                    new MaterialDialog.Builder(activity)
                            .title("File "+filename+"not found!")
                            .content("Do you want to delete this entry?")
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dbhelper.deletefromDB(activity, recordings.get(position).getDate());
                                    removeAt(position);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * A View Holder Class for the RecyclerView Adapter. It holds the handles to the various widgets
     * contained within this view holder like textViews, buttons etc
     */
    public final class MyViewHolder  extends RecyclerView.ViewHolder{

        CardView cd;
        TextView name;
        TextView path;
        TextView date;
        TextView duration;
        ImageView thumb;
        LinearLayout share;
        LinearLayout play;
        LinearLayout delete;

        public MyViewHolder(View itemView) {
            super(itemView);
            cd = itemView.findViewById(R.id.card_view);
            name = itemView.findViewById(R.id.filename);
            path = itemView.findViewById(R.id.pathname);
            date = itemView.findViewById(R.id.uploaddate);
            duration = itemView.findViewById(R.id.text_duration);
            thumb = itemView.findViewById(R.id.thumbnail);
            share = itemView.findViewById(R.id.share_layout);
            play = itemView.findViewById(R.id.play_layout);
            delete = itemView.findViewById(R.id.delete_layout);
        }
    }

    /**
     * Returns the last-modified date-time of the recording file
     * @param path : the full path of the recording
     * @return : the last-modified date-time in the format "MMM dd, yyyy HH:mm"
     */
    private String getDateLong(String path) {
        File f = new File(path);
        // lastModified returns 0 for a missing file, which formats as the epoch start.
        long epochEnd = f.lastModified();
        Date date = new Date(epochEnd);
        // SimpleDateFormat uses the default locale and time zone, e.g. "Mar 05, 2021 14:30".
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        return sdf.format(date);
    }

    /**
     * Removes MyRecordings Item at position from the Recording List and notifies the recyclerview of the change
     * @param position :  the position where a recording is to be removed;
     */
    public void removeAt(int position) {
        recordings.remove(position);
        // The removal and range-change notices keep the later rows' captured positions in step
        // with the list; without the range notice their click handlers would act on the wrong
        // entries.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, recordings.size());
    }

    /**
     * Returns an appropriate date format from epoch time
     * @param epochTime : the epoch time
     * @return data in the format "MMM dd, yyyy HH:mm" (MMMM DD-Year Hour-24:minute)
     */
    private String getDate(String epochTime) {
        // Long.parseLong throws NumberFormatException on a non-numeric string, and that exception
        // is not caught here.
        long epochEnd = Long.parseLong(epochTime);
        Date date = new Date(epochEnd);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        return sdf.format(date);
    }

    /**
     * Retrieves the run time of the recording at path
     * @param path : the path to the recording to determine the time
     * @return : the run time of this recording, or an empty string if it cannot be read
     */
    private String getVidRuntime(String path){
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        long hours, minutes, seconds, totalSeconds;
        try {
            // Below API 33 the Uri form is used; from API 33 on a file descriptor opened from the
            // path is passed.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                metaRetriever.setDataSource(activity, Uri.fromFile(new File(path)));
            else {
                // The stream is closed as soon as the retriever has taken the descriptor.
                try (FileInputStream fis = new FileInputStream(path)) {
                    metaRetriever.setDataSource(fis.getFD());
                }
            }
            // The duration comes in milliseconds and is divided down to whole seconds; e.g.
            // 3725000 ms gives 3725 s, that is 1 h, 2 min, 5 s, shown as "01:02:05".
            totalSeconds = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
            hours = (totalSeconds / (60 * 60));
            totalSeconds -= (hours * 60 * 60);
            minutes = (totalSeconds / 60);
            totalSeconds -= (minutes * 60);
            seconds = totalSeconds;
            // Under one minute the result is still two fields, e.g. 42 s gives "00:42"; a missing
            // duration makes parseLong throw NumberFormatException, which this catch does not
            // handle.
            if(hours==0&&minutes==0){
                return ("00:" + formatTime(seconds));
            }else if(hours==0){
                return formatTime(minutes) + ":" + formatTime(seconds);
            } else {
                return formatTime(hours) + ":" + formatTime(minutes) + ":" + formatTime(seconds);
            }
        } catch(final IllegalArgumentException|IOException ex) {
            // the run time is unknown, so an empty string is shown
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
        return  "";
    }

    /**
     * Formats a time component as a string, padding single digits with a leading zero
     * @param val : the time component
     * @return the time component as at least two digits
     */
    private String formatTime(long val){
        // Values of 0 to 9 are padded to two digits, e.g. 7 gives "07"; larger values such as 125
        // hours are left as they are.
        int ret = (int) val;
        if(ret>=0&&ret<10) {
            return "0" + ret;
        }
        else
            return ret+"";
    }
}
