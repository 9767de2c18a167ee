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
    SecretKeyGenerator.triggerGenerateKey(generator);
  }
}
