package com.yc.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.Game;
import app.data.GameMidlet;
import app.data.Rewards;

import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {

	@Test
	public void launchStartsTheManifestMidletAndShowsIntroThenSlots() throws Exception {
		GameActivity activity = GameTestSupport.start();
		assertTrue(AppManager.getInstance().getCurrentApp().midlet instanceof GameMidlet);
		assertTrue(PluginHost.instance.getCurrentDisplayable() instanceof Game);
		GameTestSupport.frames(30);
		assertNotNull(Rewards.icons[0]);
	}
}
