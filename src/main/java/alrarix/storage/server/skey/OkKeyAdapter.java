package alrarix.storage.server.skey;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class OkKeyAdapter extends KeyAdapter
{
  final SecretKeyGenerator generator;

  OkKeyAdapter(SecretKeyGenerator generator)
  {
    this.generator = generator;
  }

  @Override
  public void keyTyped(KeyEvent e)
  {
    // Enter and space already press the focused OK button, the default button
    if (e.getKeyChar() != '\n' && e.getKeyChar() != ' ')
      SecretKeyGenerator.triggerGenerateKey(generator);
  }
}
