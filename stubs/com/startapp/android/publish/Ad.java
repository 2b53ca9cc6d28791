// Stand-in for the StartApp ad SDK: an ad handed to its listener.
package com.startapp.android.publish;

public class Ad
{
}
