/*
 * Full-screen dialog for choosing users to invite, with a searchable list, a horizontal strip of
 * selected users and a send button. The dialog and the list adapter share the same InvitationData
 * objects, so a toggle in either adapter changes the flag that the count and send logic read. Each
 * toggle runs changeSelectedInvitation, which passes the item to the strip, refreshes the list and
 * relabels the button. Sending with nothing selected asks the callback for an own message,
 * otherwise for direct messages to the selected users, and the dialog then closes.
 */
package jp.jalbevia.common.android.plugin.invitation;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.util.ResourceUtil;

public class InvitationDialog extends Dialog {

  private Context context;
  private List<InvitationData> list;
  private InvitationAdapter invitationAdapter;
  private SelectedInvitationAdapter selectedInvitationAdapter;
  private int invitationType;
  private ListView listView;
  private Button sendButton;
  private InvitationDialogCallback callback;
  private RecyclerView recyclerView;
  private EditText editText;
  private int barColor;
  /**
   * Set only by the constructor that takes barColor, and tells initView whether to paint the
   * header.
   */
  private boolean isCustomBarColor = false;

  public interface InvitationDialogCallback {
    void onRequestSendOwnMessage();
    void onRequestSendDirectMessage(List<InvitationData> datas);
  }

  /**
   * sendMessage calls the callback without a null check, so callers must pass one.
   */
  public InvitationDialog(Context context, int invitationType, List<InvitationData> list, InvitationDialogCallback callback){
    super(context);
    initVariable(context, invitationType, list, callback);
  }

  public InvitationDialog(Context context, int invitationType, List<InvitationData> list, int barColor, InvitationDialogCallback callback){
    super(context);
    this.barColor = barColor;
    isCustomBarColor = true;
    initVariable(context, invitationType, list, callback);
  }

  private void initVariable(Context context, int invitationType, List<InvitationData> list, InvitationDialogCallback callback){
    this.context = context;
    this.invitationType = invitationType;
    this.list = list;
    this.callback = callback;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialize();
  }

  private void initialize(){
    initLayout();
  }

  private void initLayout(){
    // requestWindowFeature has to come before setContentView, because Android rejects window
    // features once content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ResourceUtil.getLayoutID("dialog_invitation"));

    // initView must run before the text, button and adapter setup, since they all use the views it
    // looks up.
    initWindwSize();
    initView();
    initText();
    initButton();

    initAdapter();
    // Sets the initial button label and hides the strip when no item is selected at start.
    updateView();
  }

  private void initWindwSize(){
    // A transparent background plus MATCH_PARENT lets the layout fill the whole screen instead of
    // the default dialog frame.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  private void initView(){
    sendButton = (Button) findViewById(ResourceUtil.getViewID("send_button"));
    editText = (EditText) findViewById(ResourceUtil.getViewID("search_edit_text"));
    listView = (ListView) findViewById(ResourceUtil.getViewID("invitation_list_view"));
    recyclerView = (RecyclerView) findViewById(ResourceUtil.getViewID("selected_ivitation_rexycler_view"));
    recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    if (isCustomBarColor){
      findViewById(ResourceUtil.getViewID("header_title")).setBackgroundColor(barColor);
    }
  }

  private void initText(){
    ((TextView)findViewById(ResourceUtil.getViewID("header_title"))).setText(ResourceUtil.getStringID("invitation_header_text"));
    editText.setHint(ResourceUtil.getStringID("invitation_search_hint"));
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // The delete icon shows only while there is text, and each edit also filters the list
        // again.
        findViewById(ResourceUtil.getViewID("search_delete_image_view")).setVisibility(editable.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        invitationAdapter.setSearchText(editable.toString());
      }
    });
  }

  private String getDefaultSendButtonLabelIDName(){
    // Types 0 and 1 get their own label resources, and any other value falls back to the default
    // label.
    switch (invitationType){
      case 0:
        return "invitation_twite";
      case 1:
        return "invitation_facebook_wall";
      default:
        return "invitation_send_default";
    }
  }

  private void initButton(){
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendMessage();
      }
    });
    findViewById(ResourceUtil.getViewID("search_delete_image_view")).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing the text fires afterTextChanged, which hides the delete icon and removes the
        // filter.
        editText.setText("");
      }
    });
  }

  /**
   * With no item selected, this asks for an own message; otherwise it sends the selected items.
   * The dialog closes in either case.
   */
  private void sendMessage(){
    if (getSelectedCount() == 0) {
      callback.onRequestSendOwnMessage();
    }else{
      callback.onRequestSendDirectMessage(getSendDirectMessageInvitationDataList());
    }
    dismiss();
  }

  /**
   * Keeps list order and includes only the selected entries.
   */
  private List<InvitationData> getSendDirectMessageInvitationDataList(){
    List<InvitationData> datas = new ArrayList<>();
    for (InvitationData data : list) {
      if (!data.isSelected()) { continue; }
      datas.add(data);
    }
    return datas;
  }

  private void initAdapter(){
    initInvitationAdapter();
    initSelectedInvitationAdapter();
  }

  private void initInvitationAdapter(){
    invitationAdapter = new InvitationAdapter(context, ResourceUtil.getLayoutID("list_invitation"), list, new InvitationAdapter.InvitationAdapterCallback() {
      @Override
      public void onClickView(InvitationData userData) {
        changeSelectedInvitation(userData);
      }
    });
    listView.setAdapter(invitationAdapter);
  }

  /**
   * Both adapters route taps here, so the strip, the list checkboxes, the button label and the
   * strip's visibility all change together.
   */
  private void changeSelectedInvitation(InvitationData userData){
    selectedInvitationAdapter.changeSelectedInvitation(userData);
    invitationAdapter.notifyDataSetChanged();
    updateView();
  }

  private void updateView(){
    int selectCount = getSelectedCount();
    // For example, with 3 selected the label is the "invitaion_send" string formatted with 3; with
    // none it is the type-specific default.
    sendButton.setText(selectCount == 0 ? ResourceUtil.getString(getDefaultSendButtonLabelIDName()) : context.getString(ResourceUtil.getStringID("invitaion_send"), selectCount));
    recyclerView.setVisibility(selectCount == 0 ? View.GONE : View.VISIBLE);
  }

  private void initSelectedInvitationAdapter(){
    // The strip adapter starts with an empty list and gets items only through
    // changeSelectedInvitation.
    selectedInvitationAdapter = new SelectedInvitationAdapter(context, ResourceUtil.getLayoutID("list_selected_invitation"), new ArrayList<InvitationData>(), new SelectedInvitationAdapter.SelectedInvitationAdapterCallback() {
      @Override
      public void onClickView(InvitationData userData) {
        changeSelectedInvitation(userData);
      }
    });
    recyclerView.setAdapter(selectedInvitationAdapter);
  }

  /**
   * Walks the whole list on every call, so the count always matches the current flags.
   */
  private int getSelectedCount(){
    int count = 0;
    for (InvitationData invitationData : list) {
      if (! invitationData.isSelected()) { continue; }
      count ++;
    }
    return count;
  }
}
