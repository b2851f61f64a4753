/*
 * Shows a list of InvitationData entries in a RecyclerView, each row with the entry's name and an
 * icon that Picasso loads from the entry's URL. The adapter keeps the list reference it is given,
 * so the caller and the adapter share one list. A tap on a row flips that entry's selected flag
 * and hands the entry to the callback. changeSelectedInvitation takes such an entry, adds it when
 * its flag is set or removes the row with the same ID when the flag is cleared, then redraws every
 * row.
 */
package jp.jalbevia.common.android.plugin.invitation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.jalbevia.common.android.util.ResourceUtil;

/**
 * Twitterフォロワーリスト画面アダプター
 * 
 */
public class SelectedInvitationAdapter extends RecyclerView.Adapter<SelectedInvitationAdapter.ViewHolder> {
	
	/**
	 * Receives the tapped entry after its selected flag has been flipped, so isSelected() already
	 * reports the new state.
	 */
	public static interface SelectedInvitationAdapterCallback {
		/**
		 * アイテムをクリックしたときのコールバック
		 * @param invitationData
		 */
		public void onClickView(InvitationData invitationData);
	}
	
	private Context context;
	private SelectedInvitationAdapterCallback callback;
	private int layoutID;
	private List<InvitationData> list;
	
	public SelectedInvitationAdapter(Context context, int layoutID, List<InvitationData> list, SelectedInvitationAdapterCallback callback) {
		this.context = context;
		this.layoutID = layoutID;
		this.list = list;
		this.callback = callback;
	}
	
	@Override
	public int getItemCount() {
		return list.size();
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// The row layout comes from the constructor's layoutID, so any layout works that holds the
		// three views ViewHolder looks up.
		View view = LayoutInflater.from(context).inflate(layoutID, null);
		return new ViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		final InvitationData data = list.get(position);
		setUserData(viewHolder, data);
		// アイテムをクリックしたときの処理
		viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 選択状態を反転
				data.setIsSelected(!data.isSelected());
				callback.onClickView(data);
			}
		});
	}
	
	private void setUserData(ViewHolder viewHolder, InvitationData data) {
		setUserName(viewHolder, data);
		setUserIcon(viewHolder, data);
	}
	
	/**
	 * ユーザーネームをセットする
	 * 
	 * @param viewHolder ViewHolder
	 * @param data ユーザーデータを持ったDataオブジェクト
	 */
	private void setUserName(ViewHolder viewHolder, InvitationData data) {
		String name = data.getName();
		viewHolder.nameTextView.setText(name);
	}
	
	/**
	 * ユーザーアイコンをセットする
	 * 
	 * @param viewHolder ViewHolder
	 * @param data ユーザーデータを持ったDataオブジェクト
	 */
	private void setUserIcon(ViewHolder viewHolder, InvitationData data) {
		String userIconURL = data.getUserIconURL();
		Picasso.with(context).load(userIconURL).into(viewHolder.iconImageView);
	}
	
	/**
	 * リストのアイテムを追加・削除する
	 * @param data
	 */
	public void changeSelectedInvitation(InvitationData data) {
		if (data.isSelected())
			add(data);
		else
			remove(data);
		// Redraws all rows, since an add or a removal from the middle shifts positions.
		notifyDataSetChanged();
	}
	
	private void add(InvitationData data) {
		list.add(data);
	}
	
	/**
	 * Matches by ID, not by object, so a different InvitationData for the same user still removes
	 * the stored one. Only the first match goes, and the break right after the removal keeps the
	 * for-each loop from going on over the changed list.
	 */
	private void remove(InvitationData newData) {
		for (InvitationData data : list) {
			if (data.getID() == newData.getID()) {
				list.remove(data);
				break;
			}
		}
	}
	
	/**
	 * Holds the row's root, name and icon views, found through the view IDs ResourceUtil returns
	 * for root_view, name_text_view and icon_image_view.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		View rootView;
		TextView nameTextView;
		ImageView iconImageView;
		
		public ViewHolder(View itemView) {
			super(itemView);
			rootView = itemView.findViewById(ResourceUtil.getViewID("root_view"));
			nameTextView = (TextView) itemView.findViewById(ResourceUtil.getViewID("name_text_view"));
			iconImageView = (ImageView) itemView.findViewById(ResourceUtil.getViewID("icon_image_view"));
		}
	}
}
