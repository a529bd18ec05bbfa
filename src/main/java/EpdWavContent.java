/*
 * Gives a wave entry Play and Stop buttons: the constructor writes the bytes to a temporary file
 * marked for deletion at exit and loads it as an applet AudioClip, and actionPerformed sends each
 * button's clicks to play or stop that clip.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * EpdWavContent plays the wave data of Epd file with play and stop buttons.
 */
public class EpdWavContent extends EpdContent implements ActionListener{
	
	AudioClip clip;
	
	public EpdWavContent(byte data[]) 
	{
       super(data);

        // playButton already exists here because its field initializer runs right after
        // super(data), before this body; stopButton has no initializer and is created just below.
        playButton.setToolTipText("Play");
        playButton.addActionListener(this);
        playButton.setPreferredSize(new Dimension(80, 40));
        stopButton = new JButton("Stop");
        stopButton.setToolTipText("Stop");
        stopButton.addActionListener(this);
        stopButton.setPreferredSize(new Dimension(80, 40));
        JPanel panel = new JPanel();
        panel.add(playButton);
        panel.add(stopButton);
        setLayout(new BorderLayout());
        add(panel, java.awt.BorderLayout.NORTH);
		try {
            // the audio clip is loaded from a temporary copy of the data
            File temp = File.createTempFile("EpdWav", "wav");
            FileOutputStream fout = new FileOutputStream(temp);
            fout.write(data);
            fout.close();
            temp.deleteOnExit();
            clip = Applet.newAudioClip(temp.toURL());
        }
        catch(Exception e) {
            // Any failure while writing or loading leaves clip null, and both buttons then do
            // nothing.
            System.err.println("EpdWavPane:: Exception : " + e);
        }
	}
	
	JButton playButton = new JButton("Play"),
			 stopButton;
	
       public void actionPerformed(ActionEvent e)
       {
        if (clip != null) {
	        Object obj = e.getSource();
            if(obj == playButton)
	            clip.play();
	        else  
                if(obj == stopButton)
    	            clip.stop();
		}
	}
}
