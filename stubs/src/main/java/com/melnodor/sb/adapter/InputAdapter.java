// Stand-in for the server API's base class of input adapters: an Operator.
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

public abstract class InputAdapter extends Operator {
}
