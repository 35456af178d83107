/*
 * Shows the static help layout and tints the header with TheTool; it keeps no state beyond its own
 * context.
 */
package com.zaldanor.cuntu.HUAWEI;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;

public class HelpActivity extends AppCompatActivity {

    private Context context ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        context = this;
        new TheTool(context).setHeadColor(context);
    }
    
}
