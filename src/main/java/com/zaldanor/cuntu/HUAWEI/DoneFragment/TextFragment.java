/*
 * Shows the text from the activity's shared TheData and copies it to the clipboard when the copy
 * button is tapped. onCreateView reads the data first, then finds the views, wires the button and
 * fills the text, in that order.
 */
package com.zaldanor.cuntu.HUAWEI.DoneFragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaldanor.cuntu.HUAWEI.DoneActivity;
import com.zaldanor.cuntu.HUAWEI.R;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

public class TextFragment extends Fragment {
    private TheData theData;
    private DoneActivity activity;
    private TextView textView;
    private FrameLayout flCopy;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_text, container, false);
        activity=(DoneActivity)getActivity();
        theData=activity.getTheData();
        bindView(view);
        bindButton();
        setTheText();
        return view;
    }

private void bindView(View view){
    textView=view.findViewById(R.id.f_text_text);
    flCopy=view.findViewById(R.id.f_text_copy);
}
private void bindButton(){
        flCopy.setOnClickListener(v -> {
            // The check uses theData.text rather than the view, so the placeholder shown for empty
            // text is never copied; the clip label passed is null.
            if(!theData.text.equals("")){
                ClipboardManager clipboardManager=(ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null,textView.getText()));
                activity.theTool.putToastOf5("文案已复制");
            }
        });
}
private void setTheText(){
        // An empty string shows a fixed placeholder message instead of the text.
        if (theData.text.equals(""))textView.setText("未发现文案");
        else textView.setText(theData.text);
}

}
