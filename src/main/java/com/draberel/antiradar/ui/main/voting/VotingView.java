/*
 * Custom layout holding up and down vote buttons and an icon for the danger being voted on.
 * setDanger must be called before a vote counts. A click records the vote with the voting manager,
 * plays a matching sound, updates the danger's confirmation state and then notifies the
 * EndVotingHandler.
 */
package com.draberel.antiradar.ui.main.voting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.audio_service.SoundPlayer;
import com.draberel.antiradar.logic.audio_service.sound.UrlSound;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Date;

public class VotingView extends RelativeLayout {

    public interface EndVotingHandler {
        void onEndVoting();
    }

    private EndVotingHandler endVotingHandler;

    /**
     * Danger shown by the view; until setDanger is called, clicks on either button are ignored.
     */
    private Danger danger;

    private View downView;
    private View upView;
    private ImageView dangerImageView;

    public VotingView(Context context) {
        super(context);
        init();
    }

    public VotingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VotingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setEndVotingHandler(EndVotingHandler endVotingHandler) {
        this.endVotingHandler = endVotingHandler;
    }

    public void setDanger(Danger danger) {
        this.danger = danger;

        dangerImageView.setImageResource(danger.getImage());
    }

    private void init() {
        // Inflates voting_view with this view as its parent, so the button ids below are found
        // among its own children.
        inflate(getContext(), R.layout.voting_view, this);

        downView = findViewById(R.id.votingViewDown);
        downView.setOnClickListener(view -> voteDown());

        upView = findViewById(R.id.votingViewUp);
        upView.setOnClickListener(view -> voteUp());

        dangerImageView = (ImageView) findViewById(R.id.imageViewVotingDanger);
    }

    private void voteDown() {
        vote(false);
    }

    private void voteUp() {
        vote(true);
    }

    private void vote(boolean isUpVote) {
        if (danger == null) {
            return;
        }

        // The vote is dated now and recorded before the sound plays and the danger's own fields
        // change; the handler is notified last.
        AntiRadarSystem.getInstance().getVotingManager().markDanger(danger, new Date(), isUpVote, false);

        playSound(isUpVote);

        updateVoteStatus(isUpVote);

        if (endVotingHandler != null) {
            endVotingHandler.onEndVoting();
        }
    }

    private void playSound(boolean isUpVote) {
        UrlSound sound = UrlSound.systemSound(isUpVote ? "vote_up" : "vote_down");
        SoundPlayer.playSound(sound);
    }

    private void updateVoteStatus(boolean isUpVote) {
        // Static cameras keep their confirmed flag, while other dangers are marked confirmed on an
        // up vote and unconfirmed on a down vote. Only an up vote refreshes the last confirmation
        // date.
        if (!DangerInfo.isStaticCamera(danger.getType())) {
            danger.setConfirmed(isUpVote);
        }
        if (isUpVote) {
            danger.setLastConfirmationDate(new Date());
        }
    }
}
