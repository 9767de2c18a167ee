/*
 * Action listener that, when fired, asks the shared SecretKeyGenerator's confirmField to take
 * keyboard focus, moving the user on to that field.
 */
package alrarix.storage.server.skey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class FocusFirstFieldListener implements ActionListener{
      final SecretKeyGenerator generator;

      FocusFirstFieldListener(SecretKeyGenerator generator){
          this.generator = generator;
      }
      public void actionPerformed(ActionEvent e){
           generator.confirmField.requestFocus ();
      }
  }
