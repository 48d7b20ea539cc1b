/*
 * Exercises cyletix.core end to end: one Python stub site serves the whole class, and each channel
 * test opens a fresh Chromium through easy, polls the page until its state matches, then quits the
 * driver in finally. The unless macro is checked separately by evaluating source text.
 */
package cyletix;

import static org.junit.Assert.assertEquals;

import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/** Opens channels through cyletix.core in headless Chromium, against stubs/channel_sites.py (the pom's CHROMIUM_FLAGS). */
public class CoreTest{
    static Process sites;
    static final String VIDEO = "document.querySelector('video')";

    @BeforeClass
    public static void start() throws Exception{
        // Stderr is merged into stdout, and the readLine below blocks until the stub prints its
        // first line, so no page loads start before then.
        sites = new ProcessBuilder("python3", "stubs/channel_sites.py", "8444").redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(sites.getInputStream())).readLine();
        // Loads the compiled namespace so the vars that core__init exposes are bound before any
        // test reads them.
        Class.forName("cyletix.core");
    }

    @AfterClass
    public static void stop(){
        sites.destroy();
    }

    static Object channel(String name){
        // Returns the channel map for name, or null when channels has no such key.
        return RT.get(core__init.channelsVar.deref(), name);
    }

    // The page's answer to script once it is the one wanted, or as it stands after five seconds.
    static Object settled(WebDriver d, String script, Object wanted) throws InterruptedException{
        Object seen = null;
        // The page is read inside the loop condition, so seen always holds the latest answer. The
        // loop reads at most fifty times and sleeps 100 ms after each miss, which gives the five
        // seconds.
        for(int i = 0; i < 50 && !wanted.equals(seen = ((JavascriptExecutor) d).executeScript("return " + script)); i++)
            Thread.sleep(100);
        return seen;
    }

    static WebDriver open(String name){
        WebDriver d = (WebDriver) ((IFn) RT.var("etaoin.api", "chrome").deref()).invoke();
        core__init.easyVar.invoke(d, name);
        return d;
    }

    @Test
    public void opensChannelsPlayingWithSoundInFullScreen() throws Exception{
        // atv needs the click and the unmute; trt1, found by class, needs neither.
        for(String name : new String[] { "atv", "trt1" }){
            WebDriver d = open(name);
            try{
                assertEquals(RT.get(channel(name), Keyword.intern("address")), d.getCurrentUrl());
                // The channel name is the assertion message, so a failure shows which channel
                // broke. The triple must read: not paused, not muted, and the video is the
                // fullscreen element.
                assertEquals(name, "[false,false,true]", settled(d, "JSON.stringify([" + VIDEO + ".paused, " + VIDEO + ".muted, document.fullscreenElement === " + VIDEO + "])", "[false,false,true]"));
            }finally{
                d.quit();
            }
        }
    }

    @Test
    public void toggleFsAgainLeavesFullScreen() throws Exception{
        WebDriver d = open("cn");
        try{
            assertEquals(true, settled(d, "document.fullscreenElement !== null", true));
            core__init.toggleFsVar.invoke(d, channel("cn"));
            assertEquals(false, settled(d, "document.fullscreenElement !== null", false));
        }finally{
            d.quit();
        }
    }

    @Test
    public void unlessRunsItsBodyOnlyWhenPredIsFalsey(){
        IFn loadString = (IFn) RT.var("clojure.core", "load-string").deref();
        assertEquals(Keyword.intern("b"), loadString.invoke("(cyletix.core/unless nil :a :b)"));
        // In Clojure 0 is truthy, so the throwing body is never evaluated and unless yields nil.
        assertEquals(null, loadString.invoke("(cyletix.core/unless 0 (throw (Exception.)))"));
    }
}
