package com.quadevio.trex.stubs;

import com.badlogic.gdx.Gdx;
import com.quadevio.trex.GoogleService;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Play Games services on the desktop, not the real service: sign-in always
 * succeeds, and the leaderboard and achievements screens are log lines of what it was sent.
 */
public class PlayGamesStandIn implements GoogleService {

    private boolean login;
    private int bestScore;
    private Set<String> achievements = new LinkedHashSet<String>();

    @Override
    public void login(LoginCallback callback) {
        login = true;
        callback.onLoginSuccess();
    }

    @Override
    public boolean isLogin() {
        return login;
    }

    @Override
    public void openLeadbolt() {
        Gdx.app.log("PlayGames", "leaderboard: best score " + bestScore);
    }

    @Override
    public void openAchievement() {
        Gdx.app.log("PlayGames", "achievements: " + achievements);
    }

    @Override
    public void unlockAchievement(String id) {
        achievements.add(id);
    }

    @Override
    public void updateLeadbolt(int score) {
        bestScore = Math.max(bestScore, score);
    }
}
