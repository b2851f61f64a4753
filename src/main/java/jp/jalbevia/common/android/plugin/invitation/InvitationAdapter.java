/*
 * Binds InvitationData items into list rows that show a name, an optional description, an icon and
 * a checkbox, and filters the rows by search text. Tapping a row or its checkbox flips the item's
 * isSelected flag, redraws the checkbox and forwards the item to the callback, so selection lives
 * in the data objects rather than in the views. setSearchText stores the filter and triggers a
 * rebind so each visible row applies it again.
 */
package jp.jalbevia.common.android.plugin.invitation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.jalbevia.common.android.util.ResourceUtil;
import jp.jalbevia.common.android.util.Util;

public class InvitationAdapter extends ArrayAdapter<InvitationData> {

  private Context context;
  private int layoutID;
  private InvitationAdapterCallback callback;
  /**
   * Name filter; when it is empty, every row is shown.
   */
  private String searchText;

  @SuppressLint("UseSparseArrays")
  public InvitationAdapter(Context context, int layoutID, List<InvitationData> list, InvitationAdapterCallback callback){
    super(context, layoutID, list);
    this.context = context;
    this.layoutID = layoutID;
    this.callback = callback;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder viewHolder;
    if (convertView == null) {
      //  カスタレイアウトをインスタンス化
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(layoutID, null);
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
    }else{
      viewHolder = (ViewHolder) convertView.getTag();
    }

    final InvitationData data = getItem(position);
    setUserData(viewHolder, data);

    // Listeners are replaced on each bind so that a recycled row toggles the item now at this
    // position, not the one it showed before.
    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        changeSelectState(viewHolder, data);
      }
    });
    viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        changeSelectState(viewHolder, data);
      }
    });

    if (Util.isEmpty(searchText)){
      viewHolder.rootView.setVisibility(View.VISIBLE);
    }else{
      // Case-sensitive substring match: with search "ab", "Gabby" gives index 1 and stays visible,
      // while "Alice" gives -1 and is hidden.
      viewHolder.rootView.setVisibility(data.getName().indexOf(searchText) == -1 ? View.GONE : View.VISIBLE);
    }

    return convertView;
  }

  private void setUserData(ViewHolder viewHolder, InvitationData data){
    setName(viewHolder, data);
    setDescription(viewHolder, data);
    setUserIcon(viewHolder, data);
    setCheckBox(viewHolder, data);
  }

  private void setName(ViewHolder viewHolder, InvitationData data){
    viewHolder.nameTextView.setText(data.getName());
  }

  private void setDescription(ViewHolder viewHolder, InvitationData data){
    String text = data.getDescription();
    // An empty description collapses the view so the row keeps no blank line.
    viewHolder.descriptionTextView.setVisibility(Util.isEmpty(text) ? View.GONE : View.VISIBLE);
    viewHolder.descriptionTextView.setText(Util.isEmpty(text) ? "" : text);
  }

  private void setUserIcon(ViewHolder viewHolder, InvitationData data){
    // Picasso loads asynchronously, and a new load into a recycled ImageView takes the place of
    // the earlier request for it.
    Picasso.with(context).load(data.getUserIconURL()).into(viewHolder.iconImageView);
  }

  private void setCheckBox(ViewHolder viewHolder, InvitationData data){
    changeCheckBox(viewHolder, data.isSelected());
  }


  /**
   * On a checkbox click the box has already toggled itself, so setChecked then forces it to the
   * new data state and both agree; the callback is optional.
   */
  protected void changeSelectState(ViewHolder viewHolder, InvitationData data){
    data.setIsSelected(! data.isSelected());
    changeCheckBox(viewHolder, data.isSelected());
    if (callback == null) { return; }
    callback.onClickView(data);
  }

  private void changeCheckBox(ViewHolder viewHolder, boolean checked){
    viewHolder.checkBox.setChecked(checked);
  }

  private class ViewHolder {
    View rootView;
    TextView nameTextView;
    TextView descriptionTextView;
    ImageView iconImageView;
    CheckBox checkBox;
    private ViewHolder(View view) {
      // IDs are looked up by name at runtime, so the row layout must define every one of these
      // names.
      rootView = view.findViewById(ResourceUtil.getViewID("root_view"));
      nameTextView = (TextView) view.findViewById(ResourceUtil.getViewID("name_text_view"));
      descriptionTextView = (TextView) view.findViewById(ResourceUtil.getViewID("description_text_view"));
      iconImageView = (ImageView) view.findViewById(ResourceUtil.getViewID("icon_image_view"));
      checkBox = (CheckBox) view.findViewById(ResourceUtil.getViewID("check_box"));
    }
  }

  public void setSearchText(String text){
    searchText = text;
    // notifyDataSetChanged makes the list call getView again, and getView is where the filter is
    // applied.
    super.notifyDataSetChanged();
  }

  public interface InvitationAdapterCallback {
    void onClickView(InvitationData userData);
  }
}
