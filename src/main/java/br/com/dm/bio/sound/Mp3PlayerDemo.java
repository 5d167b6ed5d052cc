/*
 * A TimerTask that plays one MP3 from the sounds folder on the classpath with the JLayer Player.
 * run blocks until playback ends, then closes the player; decoding errors are logged at SEVERE
 * with the file name as the message.
 */
package br.com.dm.bio.sound;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

/**
 * Toca um dos sons MP3 de /br/com/dm/bio/resources/sounds/.
 */
public class Mp3PlayerDemo extends TimerTask {

    private final String arquivo;

    public Mp3PlayerDemo(String arquivo) {
        this.arquivo = arquivo;
    }

    @Override
    public void run() {
        try {
            Player player = new Player(getClass().getResourceAsStream("/br/com/dm/bio/resources/sounds/" + arquivo));
            player.play();
            player.close();
        } catch (JavaLayerException ex) {
            Logger.getLogger(Mp3PlayerDemo.class.getName()).log(Level.SEVERE, arquivo, ex);
        }
    }
}
