/*
 * Ends the whole program when any key is typed on the component it is attached to, after closing
 * the frame.
 */
package alrarix.storage.server.skey;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class CancelKeyAdapter extends KeyAdapter
{
  final SecretKeyGenerator generator;

  CancelKeyAdapter(SecretKeyGenerator generator)
  {
    this.generator = generator;
  }

  @Override
  public void keyTyped(KeyEvent e)
  {
    generator.dispose();
    System.exit(0);
  }
}
