/*
 * Shows a three-step instruction screen in which tapping any of the three images makes it the
 * active step. That image switches to its active drawable, the other two switch to inactive ones,
 * and the title and page indicator follow. The indicator opens on page 0.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.tutorial.PageNumberIndicator;

public class WalkinInstructionsActivity extends BaseActivity {

    private PageNumberIndicator pageNumberIndicator;
    private ImageView instructionImage1;
    private ImageView instructionImage2;
    private ImageView instructionImage3;
    private TextView instructionTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.walkin_instruction);

        ActivityBar ab = (ActivityBar) findViewById(R.id.activityBar);
        ab.setTitle(getString(R.string.instructions_title));

        instructionImage1 = (ImageView) findViewById(R.id.action1);
        instructionImage2 = (ImageView) findViewById(R.id.action2);
        instructionImage3 = (ImageView) findViewById(R.id.action3);
        instructionTitle = (TextView) findViewById(R.id.instructionTitle);
        pageNumberIndicator = (PageNumberIndicator) findViewById(R.id.pageNumberIndicator);
        // The page count matches the three images; page indexes run from 0 to 2.
        pageNumberIndicator.setPagesCount(3);
        pageNumberIndicator.setSelectedPage(0);



        // Create onClick listeners
        instructionImage1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each handler sets all three images, not just the tapped one, so the previous
                // active step is always reset whatever it was.
                instructionImage1.setImageResource(R.drawable.instruction_1_active);
                instructionImage2.setImageResource(R.drawable.instruction_2_inactive);
                instructionImage3.setImageResource(R.drawable.instruction_3_inactive);
                instructionTitle.setText(R.string.instructions_title_1);
                pageNumberIndicator.setSelectedPage(0);

            }
        });

        instructionImage2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                instructionImage1.setImageResource(R.drawable.instruction_1_inactive);
                instructionImage2.setImageResource(R.drawable.instruction_2_active);
                instructionImage3.setImageResource(R.drawable.instruction_3_inactive);
                instructionTitle.setText(R.string.instructions_title_2);
                // The page index is one less than the drawable and title suffix, so image 2
                // selects page 1.
                pageNumberIndicator.setSelectedPage(1);

            }
        });

        instructionImage3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                instructionImage1.setImageResource(R.drawable.instruction_1_inactive);
                instructionImage2.setImageResource(R.drawable.instruction_2_inactive);
                instructionImage3.setImageResource(R.drawable.instruction_3_active);
                instructionTitle.setText(R.string.instructions_title_3);
                pageNumberIndicator.setSelectedPage(2);

            }
        });
    }

}
