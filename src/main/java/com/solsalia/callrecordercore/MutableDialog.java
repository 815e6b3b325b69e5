/*
 * Dialog with a message, a checkbox and OK and Cancel buttons, laid out from mutable_dialog. Every
 * constructor calls init, which finds the views and attaches the button click listeners, so the
 * setters can be used right after construction. The button setters change a label and store a
 * listener in posListener or negListener, while the buttons themselves keep the listeners from
 * init. isChecked reports the checkbox state.
 */
package com.solsalia.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solsalia.callrecorderpro.R;

public class MutableDialog extends Dialog {

	private TextView textView;
	private CheckBox checkbox;
	private Button cancelButton;
    private Button okButton;
    /**
     * Package-visible; the shown code only stores these listeners and does not attach them to the
     * buttons.
     */
    View.OnClickListener posListener;
    View.OnClickListener negListener;
    

	
    public MutableDialog(Context context) {
        super(context);
        init();
    }

    public MutableDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public MutableDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }
    
    
    public void setMessage(int id){
    	textView.setText(id);
    }

    public void setMessage(String message){
    	textView.setText(message);
    }
    
    public void setMuteMessage(int id){
    	checkbox.setText(id);
    }

    public void setMuteMessage(String message){
    	checkbox.setText(message);
    }

    /**
     * Must run before any setter, since every setter uses one of the views found here; a layout
     * lacking one of these ids would leave that field null.
     */
    private void init(){
        setContentView(R.layout.mutable_dialog);
        
    	textView = (TextView) findViewById(R.id.message);
    	checkbox = (CheckBox) findViewById(R.id.mute);
    	okButton = (Button) findViewById(R.id.ok);
    	cancelButton = (Button) findViewById(R.id.cancel);
    
        okButton.setOnClickListener(new DialogOkListener(this));
    
        cancelButton.setOnClickListener(new DialogCancelListener(this));
    }
    
    public void setPositiveButton(int title, View.OnClickListener listener){
    	okButton.setText(title);
    	posListener = listener;
    }
    
    public void setNegativeButton(int title, View.OnClickListener listener){
    	cancelButton.setText(title);
    	negListener = listener;
    }
    
    public void setPositiveButton(String title, View.OnClickListener listener){
    	okButton.setText(title);
    	posListener = listener;
    }
    
    public void setNegativeButton(String title, View.OnClickListener listener){
    	cancelButton.setText(title);
    	negListener = listener;
    }
    
    /**
     * Goes straight to the checkbox, replacing any listener set on it before.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
    	checkbox.setOnCheckedChangeListener(listener);
    	
    }
    
   
    public boolean isChecked(){
    	return checkbox.isChecked();
    }
}
