/*
 * Action listener that calls dispose on the shared SecretKeyGenerator and then ends the JVM with
 * exit status zero.
 */
package alrarix.storage.server.skey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitListener implements ActionListener{
    final SecretKeyGenerator generator;

    ExitListener(SecretKeyGenerator generator){
        this.generator = generator;
    }

    public void actionPerformed(ActionEvent e){
         generator.dispose ();
         System.exit(0);
    }

  }
