/*
 * Lets the user pick a delay in minutes with a seek bar and hands the confirmed value to a host
 * callback. While the user drags, the seek bar updates a label. A tap on OK reads the current
 * progress, rejects zero with a toast, and otherwise passes the minutes to setDelay. The host must
 * assign setDelay itself; until it does, confirming does nothing.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;

public class MyDelayFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener,View.OnClickListener{
    private SeekBar sk;
    private TextView tv_time_set,tv_ok;
    /**
     * Receives the confirmed minutes. It stays null unless the host assigns it.
     */
    public MyDelayFragment.SetDelay setDelay;

    public MyDelayFragment() {
    }
    public static MyDelayFragment newIntance(){
        return new MyDelayFragment();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         rootView = inflater.inflate(R.layout.fragment_delay,container,false);
         return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are found through rootView, which onCreateView sets, so this lookup depends on
        // inflation having already happened.
        sk = (SeekBar) rootView.findViewById(R.id.sTime);
        tv_time_set = (TextView) rootView.findViewById(R.id.tv_time_set);
        tv_ok = (TextView) rootView.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
        sk.setOnSeekBarChangeListener(this);
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Only drags by the user change the label, so a programmatic setProgress leaves the old
        // text. For example, dragging to 15 shows "Time set: 15 minutes".
        if(b == true){
            tv_time_set.setText("Time set: " + i + " minutes");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_ok  ){
            // The seek bar progress is taken directly as the number of minutes, with no scaling.
            int minutes = sk.getProgress();
            if (minutes == 0) {
                Toast.makeText(getContext(),"Error: Time set canot equal 0",Toast.LENGTH_SHORT).show();
            }else{
                if(setDelay != null){
                    setDelay.onSetDelay(minutes);
                }
            }
        }
    }
    public interface SetDelay {
        void onSetDelay(int minutes);
    }
}
