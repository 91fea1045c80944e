/*
 * Lets the user edit morse.txt in the app's private file storage. onCreate loads the file into an
 * EditText and tidies its whitespace. The Done button writes the editor's whole contents back,
 * replacing the file. A missing or unreadable file leaves the editor empty, and a failed save is
 * reported by a toast.
 */
package com.elberio.elberio_morse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//------------------------------------------------------------------------------
public class EditMorse extends Activity
//------------------------------------------------------------------------------
{
    RelativeLayout layout;
	private EditText editor;
    private Button doneButton;

	/**
	 * Holds the last text loaded or saved; the Done handler overwrites it with the editor's
	 * current contents before writing.
	 */
	private String text = "";
	/**
	 * Name used by both openFileInput and openFileOutput, so load and save address the same
	 * private file.
	 */
	private String fileName = "morse.txt";
    
    //-------------------------------------------------------------------------------------------------------------------------------------
    public void bindViews()
    //-------------------------------------------------------------------------------------------------------------------------------------

    {
        layout = findViewById(R.id.layout);

        doneButton = findViewById(R.id.editDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v)
           {
            text = editor.getText().toString(); // To read entire text buffer

            try
            {
                // MODE_PRIVATE truncates any existing file, so a save replaces the old contents
                // instead of appending; it also creates the file on the first save.
                FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
                // getBytes uses the platform default charset, the same one new String(data) uses
                // in onCreate, so text round-trips between save and load.
                try { fos.write(text.getBytes()); }
                finally { fos.close(); }
                // Reached only after write and close succeed; an exception prints a stack trace
                // and tells the user that nothing was saved.
                Toast.makeText(getBaseContext(), "morse.txt saved.", Toast.LENGTH_SHORT).show();
            }
            catch(FileNotFoundException fnf) { fnf.printStackTrace(); Toast.makeText(getBaseContext(), "Failed to save morse.txt!", Toast.LENGTH_SHORT).show(); }
            catch (IOException ioe) { ioe.printStackTrace(); Toast.makeText(getBaseContext(), "Failed to save morse.txt!", Toast.LENGTH_SHORT).show(); }
        }
    });

}//bindViews

    //-------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    //-------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit);
        editor = findViewById(R.id.editMorse);

        // editor is assigned before bindViews, so it is already set by the time the Done listener
        // reads it.
        bindViews();

        try {

            // On a first run no file exists: FileNotFoundException skips the rest of the block and
            // the editor stays empty.
            FileInputStream fis = openFileInput(fileName);
            // The whole file is loaded, however long, since Done writes back what the editor holds.
            byte[] data = new byte[(int) fis.getChannel().size()];
            new DataInputStream(fis).readFully(data);
            fis.close();
            text = new String(data);

            // Trim off surrounding whitespace, then end with a single newline
            text = text.trim() + "\n";

            // For example, a file holding "  CQ CQ\n\n\n" shows as "CQ CQ\n", and an empty file
            // shows as a lone newline.
            editor.setText(text);
        }
        catch(FileNotFoundException fnf) { fnf.printStackTrace(); }
        catch(IOException ioe) { ioe.printStackTrace(); }


    }//onCreate

}//EditMorse
