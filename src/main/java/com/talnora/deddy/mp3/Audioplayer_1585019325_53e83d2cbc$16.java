/*
 * Forwards TrackLoader results for one captured item to the outer class's static handleLoadResult,
 * and copies the uri of certain status codes into the outer statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_53e83d2cbc$16
  implements TrackLoader.AudioItemListener
{
  final Audioplayer_1585019325_53e83d2cbc outer;
  final AudioItem item;

  Audioplayer_1585019325_53e83d2cbc$16(Audioplayer_1585019325_53e83d2cbc outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult loadResult)
  {
    // The item captured at construction is passed along so the result is matched to the track it
    // was requested for.
    Audioplayer_1585019325_53e83d2cbc.handleLoadResult(this.outer, this.item, loadResult);
  }

  @Override
  public final void onStatus(String uri, int status)
  {
    // Only statuses -3 and -1 record the uri as the statusMessage; all others are ignored.
    switch (status)
    {
    case -3:
    case -1:
      this.outer.statusMessage = uri;
      break;
    }
  }
}
