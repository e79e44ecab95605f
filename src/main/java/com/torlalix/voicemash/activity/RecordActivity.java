/*
 * Hosts the recording flow as a navigation graph and holds the clip objects it was started with.
 * The static builders put either a base clip and a follow-sing post, or a draft flag and a draft
 * id, into the Intent. onCreate reads the objects back into public fields, picks where the graph
 * starts, and passes the intent extras on as the start destination's arguments.
 */
package com.torlalix.voicemash.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.parse.ParseObject;
import com.torlalix.voicemash.R;

public class RecordActivity extends AppCompatActivity {

    public String bzPath;
    public String prePath;
    public ParseObject baseMusicClipObject;
    public ParseObject followSingPost;
    public ParseObject inviteObject;
    public ParseObject lyricWorkObject;
    /**
     * Starts at 0 and changes only through setCurrentPitch.
     */
    private float currentPitch = 0f;

    public static Intent newIntent(Context context, ParseObject baseMusicClip) {
        return newIntent(context, baseMusicClip, null);
    }

    public static Intent newIntent(Context context, ParseObject baseMusicClip, ParseObject followSingPost) {
        Intent intent = new Intent(context, RecordActivity.class);
        intent.putExtra("base", baseMusicClip);
        // A null followSingPost is stored as a null extra, so getParcelableExtra("followsing")
        // gives null in onCreate.
        intent.putExtra("followsing", followSingPost);
        return intent;
    }

    public static Intent newIntentFromDraftToPublishFragment(Context context, String draftId) {
        Intent intent = new Intent(context, RecordActivity.class);
        intent.putExtra("from_draft", true);
        // Only these two extras are set, so the base and follow-sing fields stay null and the
        // draft id reaches the publish screen through the extras bundle handed to setGraph.
        intent.putExtra("draft_id", draftId);
        return intent;
    }

    public float getCurrentPitch() {
        return currentPitch;
    }

    public void setCurrentPitch(float currentPitch) {
        this.currentPitch = currentPitch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for the whole recording flow.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_record);
        Bundle extras = getIntent().getExtras();
        baseMusicClipObject = getIntent().getParcelableExtra("base");
        followSingPost = getIntent().getParcelableExtra("followsing");
        inviteObject = getIntent().getParcelableExtra("invite");
        lyricWorkObject = getIntent().getParcelableExtra("lyric");

        NavController navController = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.record_nav_host_fragment)).getNavController();
        // The graph is inflated here instead of being taken from the layout, so its start
        // destination can be changed before setGraph.
        NavGraph graph = navController.getNavInflater().inflate(R.xml.record_navigation);
        if (getIntent().getBooleanExtra("from_draft", false)) {
            graph.setStartDestination(R.id.publishFragment);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Asked where the recorder starts; once allowed, the record button starts the engine.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
        // extras becomes the start destination's arguments; it is null when the intent carries no
        // extras.
        navController.setGraph(graph, extras);
    }
}
