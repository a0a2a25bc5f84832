/*
 * Binds a list of AudioItemInfo to list rows whose layout and child views are looked up by
 * resource name at run time. The isPlayList flag picks one of two modes: playlist rows show a
 * delete icon, other rows show an add icon, and a click on either passes that row's item to the
 * callback. The row whose number matches AudioSearchActivity.currPlayItem is marked, with red text
 * in playlist mode or a visible group of four bars running two scale animations in the other mode.
 * Rows are reused through a ViewHolder kept in the view's tag, so colors and visibilities are
 * reset on each bind before the current row is marked.
 */
package com.obvatec.indoor.audiosearch;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AudioSearchAdapter extends BaseAdapter {

    private static final String TAG = "AudioSearchAdapter";
    /**
     * Kept by reference; getList returns this same list, and getCount and getView read it on every
     * call.
     */
    private List<AudioItemInfo> mContentList;
    private LayoutInflater mInflater;
    private Context mContext;

    private AudioSearchAdapterCallback mCallback = null;

    /**
     * True shows delete icons and red text for the current item; false shows add icons and the
     * playing animation.
     */
    private boolean mIsPlayList = false;

    public AudioSearchAdapter(Context context, List<AudioItemInfo> list,
                                                  AudioSearchAdapterCallback callback, boolean isPlayList) {
        mContext = context;
        mContentList = list;
        Log.i(TAG, "size: " + mContentList.size());
        mInflater = LayoutInflater.from(context);
        mCallback = callback;

        mIsPlayList = isPlayList;
    }

    public List<AudioItemInfo> getList() {
        return mContentList;
    }

    @Override
    public int getCount() {
        return mContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mContentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions and change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Only a newly created row pays for the name-based lookups; getIdentifier returns 0 for a
        // name it cannot find.
        if (convertView == null) {

            int listItemViewid = mContext
                    .getResources()
                    .getIdentifier("search_item", "layout",
                            mContext.getPackageName());
            convertView = mInflater.inflate(listItemViewid, null);
            holder = new ViewHolder();
            int title1Id = mContext.getResources().getIdentifier("title1",
                    "id", mContext.getPackageName());
            int title2Id = mContext.getResources().getIdentifier("title2",
                    "id", mContext.getPackageName());
            int deleteId = mContext.getResources().getIdentifier("itemdelete",
                    "id", mContext.getPackageName());
            int playingId = mContext.getResources().getIdentifier("playing",
                    "id", mContext.getPackageName());

            int addViewId = mContext.getResources().getIdentifier("itemAdd","id",mContext.getPackageName());

            holder.title1View = (TextView) convertView.findViewById(title1Id);
            holder.title2View = (TextView) convertView.findViewById(title2Id);

            holder.playingView = (ViewGroup) convertView
                    .findViewById(playingId);

            int view1Id = mContext.getResources().getIdentifier("view1", "id",
                    mContext.getPackageName());
            int view2Id = mContext.getResources().getIdentifier("view2", "id",
                    mContext.getPackageName());
            int view3Id = mContext.getResources().getIdentifier("view3", "id",
                    mContext.getPackageName());
            int view4Id = mContext.getResources().getIdentifier("view4", "id",
                    mContext.getPackageName());

            // view1 to view4 are searched inside playingView, so they must be descendants of that
            // group.
            holder.view1 = holder.playingView.findViewById(view1Id);
            holder.view2 = holder.playingView.findViewById(view2Id);

            holder.view3 = holder.playingView.findViewById(view3Id);
            holder.view4 = holder.playingView.findViewById(view4Id);

            holder.deleteView = (ImageView) convertView
                    .findViewById(deleteId);
            holder.addView = (ImageView) convertView.findViewById(addViewId);
            // Storing the holder in the tag lets a recycled row skip all lookups in the else
            // branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AudioItemInfo itemInfo = mContentList.get(position);
        // Defaults are reapplied because a recycled row may still carry the highlight or mode from
        // the item it showed before.
        holder.title1View.setTextColor(Color.parseColor("#262626"));
        holder.title2View.setTextColor(Color.parseColor("#808080"));

        holder.playingView.setVisibility(View.GONE);
        if (mIsPlayList) {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.addView.setVisibility(View.GONE);
        } else {
            holder.deleteView.setVisibility(View.GONE);
            holder.addView.setVisibility(View.VISIBLE);
        }

        // number must be non-null on each item whenever currPlayItem is set, since equals is
        // called on it.
        if (AudioSearchActivity.currPlayItem != null
                && itemInfo.number.equals(AudioSearchActivity.currPlayItem.number)) {

            if (mIsPlayList) {
                holder.title1View.setTextColor(Color.parseColor("#ab0c07"));
                holder.title2View.setTextColor(Color.parseColor("#ab0c07"));

            } else {

                holder.playingView.setVisibility(View.VISIBLE);


                int scale_13_id = mContext.getResources()
                        .getIdentifier("playing_scale_13", "anim",
                                mContext.getPackageName());

                // A fresh animation is loaded on every bind and the holder's previous one is
                // cancelled first; view1 and view3 share anim13 and view2 and view4 share anim24,
                // so each pair scales in step.
                Animation anim13 = AnimationUtils.loadAnimation(
                        mContext, scale_13_id);
                if (holder.playingAnim13 != null) {
                    holder.playingAnim13.cancel();
                    holder.playingAnim13 = null;
                }
                holder.playingAnim13 = anim13;
                holder.view1.clearAnimation();
                holder.view1.startAnimation(anim13);

                holder.view3.clearAnimation();
                holder.view3.startAnimation(anim13);

                int scale_24_id = mContext.getResources()
                        .getIdentifier("playing_scale_24", "anim",
                                mContext.getPackageName());

                Animation anim24 = AnimationUtils.loadAnimation(
                        mContext, scale_24_id);

                if (holder.playingAnim24 != null) {
                    holder.playingAnim24.cancel();
                    holder.playingAnim24 = null;
                }
                holder.playingAnim24 = anim24;

                holder.view2.clearAnimation();
                holder.view2.startAnimation(anim24);

                holder.view4.clearAnimation();
                holder.view4.startAnimation(anim24);

            }
        }

        holder.title1View.setText(itemInfo.number + " - " + itemInfo.title);
        holder.title2View.setText(itemInfo.content);

        // The tag is reset to the current item on each bind, so a click on a recycled row reports
        // the item now shown, not the one the row was created for.
        holder.deleteView.setTag(itemInfo);
        holder.addView.setTag(itemInfo);
        // A new listener replaces the old one on each bind; both read the item from the clicked
        // view's tag.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.deleteClicked((AudioItemInfo) v.getTag());
                }
            }
        });
        holder.addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.addClicked((AudioItemInfo) v.getTag());
                }
            }
        });

        return convertView;
    }

    /**
     * Cached child views of one row, plus the two animations currently running on its bars so the
     * next bind can cancel them.
     */
    class ViewHolder {
        TextView title1View;
        TextView title2View;
        View view1;
        View view2;
        View view3;
        View view4;

        ViewGroup playingView;

        Animation playingAnim13 = null;
        Animation playingAnim24 = null;
        ImageView deleteView;
        ImageView addView;
    }

    public interface AudioSearchAdapterCallback {
        public void detailClicked(AudioItemInfo item);
        public void addClicked(AudioItemInfo item);
        public void deleteClicked(AudioItemInfo item);
    }
}
