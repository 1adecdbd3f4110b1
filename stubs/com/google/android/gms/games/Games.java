// Stand-in for the Google Play Games API (com.google.android.gms.games.Games): the Games API that a
// GoogleApiClient is built with, and leaderboards that keep every score submitted to them. The
// all-leaderboards screen is started with an Intent of action ALL_LEADERBOARDS_ACTION whose extras
// map each leaderboard id to a long[] of its submitted scores.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Games {
    public static final Api API = new Api();

    public static final class Leaderboards {
        /** Action of the Intent that starts the all-leaderboards screen. */
        public static final String ALL_LEADERBOARDS_ACTION = "com.google.android.gms.games.standin.ALL_LEADERBOARDS";

        /** Submitted scores of each leaderboard, by leaderboard id, in the order they came. */
        private static Map<String, List<Long>> scores = null;

        public static void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            checkConnected(apiClient);
            if (scores == null) {
                scores = new HashMap<>();
            }
            List<Long> leaderboardScores = scores.get(leaderboardId);
            if (leaderboardScores == null) {
                leaderboardScores = new ArrayList<>();
                scores.put(leaderboardId, leaderboardScores);
            }
            leaderboardScores.add(score);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            Intent intent = new Intent(ALL_LEADERBOARDS_ACTION);
            if (scores != null) {
                for (Map.Entry<String, List<Long>> entry : scores.entrySet()) {
                    long[] values = new long[entry.getValue().size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = entry.getValue().get(i);
                    }
                    intent.putExtra(entry.getKey(), values);
                }
            }
            return intent;
        }

        private static void checkConnected(GoogleApiClient apiClient) {
            if (!apiClient.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }
}
