package alrarix.storage.server.skey;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
	Window adapter used to override the exit button default function.
 */
class ExitWindowAdapter extends WindowAdapter
{
  final SecretKeyGenerator generator;

  ExitWindowAdapter(SecretKeyGenerator generator)
  {
    this.generator = generator;
  }

  @Override
  public void windowClosing(WindowEvent e)
  {
    generator.dispose();
    System.exit(0);
  }
}
