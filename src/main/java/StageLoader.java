/**
 * Loads a stage on its own thread. Unless the screen was hidden, it loads game images once, picks
 * the next career stage outside quick races, loads that stage's track file and sets loadDone. If
 * hidden, it clears the track and shows end screen 2.
 */
public final class StageLoader implements Runnable
{
    public final void run() {
        System.gc();
        if (!GameScreen.hidden) {
            if (!GameScreen.dataLoaded) {
                GameData.loadGameImages();
                GameScreen.dataLoaded = true;
            }

            if (GameScreen.getReturnState() != 7) {
                GameData.stageName = GameScreen.getTextResources().getStageName(13 + PlayerRecords.progress);
                GameData.stageIndex = 13 + PlayerRecords.progress;
            }

            GameCanvas.levelData = new TrackLoader();
            GameCanvas.levelData.load(GameData.stageIndex - 13 + ".mxt");
            System.gc();
            GameScreen.loadDone = true;
            return;
        }

        GameCanvas.levelData = null;
        GameScreen.loadDone = false;
        System.gc();
        GameScreen.getGame().showEndScreen(2);
    }

    StageLoader() {
    }
}
