/*
 * Ignores every constructor argument; constructing it only seeds the shared random generator by
 * drawing one value.
 */
package unnamed;

public final class GameConfig
{
  public GameConfig(int type, byte option, byte carrierId, byte platform, int gameId, byte language, int deviceId, String client, String serverUrl)
  {
    RandomGradient.nextRandom(Integer.MAX_VALUE);
  }
}
