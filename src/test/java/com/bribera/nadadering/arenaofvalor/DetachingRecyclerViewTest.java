/*
 * Checks that DetachingRecyclerView lets go of its adapter when it leaves a window. The list is
 * placed inside a real activity's content view and holds its adapter while attached. Once it is
 * removed from its parent, getAdapter must return null.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void leavingTheWindowDropsTheAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal three-item adapter whose rows are bare TextViews and whose binding does
        // nothing, since only the adapter reference is checked.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The root is already the activity's content view, so adding the list attaches it to the
        // window; the removal below detaches it.
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
