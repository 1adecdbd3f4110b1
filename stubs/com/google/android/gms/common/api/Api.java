// Stand-in for Google Play services' Api: names an API that a GoogleApiClient is built with (here
// only Games.API exists, so it carries nothing).
package com.google.android.gms.common.api;

public final class Api {
}
