/*
 * Shows a list of Wallpaper messages, each with its image, its text and a formatted date. Rows use
 * one of two layouts, chosen by whether the item's sender id equals the senderId passed to the
 * constructor. The acknowledgement icon can show only on sender rows. A holder is created per
 * layout, and its buttons and image send the row's Wallpaper to the Listener. getItemViewType is
 * called again during binding, so the layout and the ack rule always agree for a position.
 */
package com.dravabex.sylvain.pimpmywall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.Wallpaper;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TYPE_SENDER = 0;
    private static final int TYPE_RECEIVER = 1;

    private List<Wallpaper> wallpaperList;
    private DateFormat simpleDateFormat;
    /**
     * Compared against each item's sender id. Items that match use the sender layout, and all
     * others use the receiver layout.
     */
    private String senderId;
    private Context context;
    private Listener listener;

    public WallpaperAdapter(String senderId, List<Wallpaper> wallpaperList, Context context) {
        this.senderId = senderId;
        this.wallpaperList = wallpaperList;
        this.context = context;
        // The pattern gives hours and minutes, then day, month and year, in the device's default
        // locale. It is built once and reused for every bind.
        this.simpleDateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The two branches differ only in the layout they inflate. Each view gets list params so
        // it fills the list's width and wraps its content's height.
        if (viewType == TYPE_SENDER) {
            final View senderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_sender, null);
            senderView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new WallpaperViewHolder(senderView);
        } else if (viewType == TYPE_RECEIVER) {
            final View receiverView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_receiver, null);
            receiverView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new WallpaperViewHolder(receiverView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(WallpaperViewHolder holder, int position) {
        Wallpaper wallpaper = wallpaperList.get(position);

        holder.messageTextView.setText(wallpaper.getMessage());

        // Picasso loads the image in the background and shows the broken-image drawable if it
        // fails. Loading into a recycled ImageView replaces any earlier request for that view.
        Picasso.get().load(wallpaper.getImageUrl())
                .error(ContextCompat.getDrawable(context, R.drawable.ic_broken_image_grey_24dp))
                .into(holder.wallpaperImageView);

        // The layout type is worked out again from the position, the same way onCreateViewHolder
        // chose it.
        int viewType = getItemViewType(position);

        if (viewType == TYPE_SENDER) {
            // Only sender rows can show the ack icon, and only when the item is acknowledged.
            // INVISIBLE keeps the icon's space, so the row layout is the same either way.
            holder.ackImageView.setVisibility(wallpaper.isAck() ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.ackImageView.setVisibility(View.INVISIBLE);
        }


        Date date = wallpaper.getDate();
        holder.dateTextView.setText(simpleDateFormat.format(date));
    }

    @Override
    public int getItemViewType(int position) {
        // equals is called on the item's sender id, so each item must carry one.
        return wallpaperList.get(position).getSenderId().equals(senderId) ? TYPE_SENDER : TYPE_RECEIVER;
    }

    @Override
    public int getItemCount() {
        // Returns the list size in both cases, which is 0 for an empty list.
        return wallpaperList.isEmpty() ? 0 : wallpaperList.size();
    }

    public class WallpaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView cardView;
        private TextView dateTextView;
        private TextView messageTextView;
        private ImageView wallpaperImageView;
        private View downloadImageButton;
        private View copyImageButton;
        private View setWallpaperImageButton;
        private ImageView ackImageView;

        /**
         * The holder looks up the same ids in both layouts, so each item layout has to contain
         * every one of them.
         */
        public WallpaperViewHolder(View itemView) {
            super(itemView);
            dateTextView = itemView.findViewById(R.id.date_textview);
            messageTextView = itemView.findViewById(R.id.url_textview);
            downloadImageButton = itemView.findViewById(R.id.download_button);
            copyImageButton = itemView.findViewById(R.id.copy_button);
            setWallpaperImageButton = itemView.findViewById(R.id.set_wallpaper_button);
            ackImageView = itemView.findViewById(R.id.ack_imageview);
            wallpaperImageView = itemView.findViewById(R.id.wallpaper_imageview);
            copyImageButton.setOnClickListener(this);
            setWallpaperImageButton.setOnClickListener(this);
            downloadImageButton.setOnClickListener(this);
            wallpaperImageView.setOnClickListener(this);
        }

        /**
         * All four controls share this handler and are told apart by identity. Each action is
         * dropped when no listener is set, or when the row has no position (being removed, or the
         * data set just changed).
         */
        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (v == downloadImageButton) {
                if (listener != null) {
                    listener.onDownloadClick(wallpaperList.get(getAdapterPosition()));
                }
            } else if (v == copyImageButton) {
                if (listener != null) {
                    listener.onCopyClick(wallpaperList.get(getAdapterPosition()));
                }
            } else if (v == setWallpaperImageButton) {
                if (listener != null) {
                    listener.onSetWallpaperClick(wallpaperList.get(getAdapterPosition()));
                }
            } else if (v == wallpaperImageView) {
                if (listener != null) {
                    listener.onImageClick(wallpaperList.get(getAdapterPosition()));
                }
            }
        }
    }

    /**
     * Each callback gets the Wallpaper at the tapped row's current position.
     */
    public interface Listener {
        void onDownloadClick(Wallpaper wallpaper);

        void onCopyClick(Wallpaper wallpaper);

        void onSetWallpaperClick(Wallpaper wallpaper);

        void onImageClick(Wallpaper wallpaper);
    }
}
