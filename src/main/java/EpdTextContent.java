/*
 * Shows an Epd entry as editable monospaced text decoded with the platform default charset; every
 * insert, removal or attribute change goes through processUpdate, which sets the inherited changed
 * flag and marks the frame title, and getData returns the current text for saving.
 */
import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * EpdTextContent displays the plain text of Epd file.
 *
 */
public class EpdTextContent extends EpdContent implements DocumentListener {
	JTextArea textArea;
	public EpdTextContent( byte data[]) {
		super( data );
		setLayout( new BorderLayout() );
		
//		add text area
		textArea = new JTextArea ( new String(data));
		textArea.setFont( new Font( "Courier", Font.PLAIN, 14 ));
		textArea.setTabSize( 4 );
		textArea.setEditable( true );
		
		textArea.getDocument().addDocumentListener( this );
		add( textArea, BorderLayout.CENTER );
	}

    public void changedUpdate( DocumentEvent e ){
    	processUpdate();
    }
    
    public byte[] getData() {
		// Encodes with the platform default charset, the same one the constructor used to decode.
		return textArea.getText().getBytes();
    }

    public void insertUpdate( DocumentEvent e ){
    	processUpdate();
    }
    
    // marks the content as changed and flags the window title once
    private void processUpdate() {
	    if ( !changed ){
	    	// The cast needs the panel to sit inside a JFrame by the time the first edit arrives.
	    	JFrame frame = (JFrame)this.getTopLevelAncestor();
    		frame.setTitle( frame.getTitle() + " *" );
    		changed = true;
    	}
    }
    
    public void removeUpdate( DocumentEvent e ){
    	processUpdate();
    }	
}
