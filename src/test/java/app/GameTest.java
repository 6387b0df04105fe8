package app;

import org.junit.After;

/** A test that plays the game: whatever it started is stopped after it. */
abstract class GameTest {
  Play play;

  @After
  public void stop() {
    if (play != null) play.stop();
  }

  /** Starts the game and an Allied campaign, and puts the tank at x on the west bank's middle row. */
  Tank allied(float x) {
    play = Play.start();
    play.newGame(App.ACE_ALLIED);
    Tank tank = play.app.m_tank;
    tank.phSetXy(x, 128);
    return tank;
  }
}
