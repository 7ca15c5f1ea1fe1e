package com.quadevio.trex;

/**
 * Google Play Games services as the game uses them: sign-in, the leaderboard and achievements.
 * The platform that starts the game hands an implementation to Trex.
 */
public interface GoogleService {

    public static interface LoginCallback {
        public void onLoginSuccess();

        public void onLoginFail();
    }

    public void login(LoginCallback callback);

    public boolean isLogin();

    public void openLeadbolt();

    public void openAchievement();

    public void unlockAchievement(String id);

    public void updateLeadbolt(int score);
}
