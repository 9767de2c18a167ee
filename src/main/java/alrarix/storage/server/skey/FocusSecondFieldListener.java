/*
 * Action listener that moves keyboard focus to the shared SecretKeyGenerator's okButton when
 * fired, so the next action lands there.
 */
package alrarix.storage.server.skey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class FocusSecondFieldListener implements ActionListener{
      final SecretKeyGenerator generator;

      FocusSecondFieldListener(SecretKeyGenerator generator){
          this.generator = generator;
      }
      public void actionPerformed(ActionEvent e){
          generator.okButton.requestFocus ();
      }
  }
