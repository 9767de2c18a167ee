/*
 * Action listener that hands each action event on to the static
 * SecretKeyGenerator.triggerGenerateKey, passing the generator instance it was constructed with.
 */
package alrarix.storage.server.skey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

    class GenerateKeyListener implements ActionListener{
      final SecretKeyGenerator generator;

      GenerateKeyListener(SecretKeyGenerator generator){
          this.generator = generator;
      }
      public void actionPerformed(ActionEvent e){
          SecretKeyGenerator.triggerGenerateKey(generator);
      }
  }
