/*
 * Contract for a workspace child that pages among views by integer position and can be given an AV
 * transport service.
 */
package com.daltevo.twoplayer;

import com.daltevo.twoplayer.xcontrols.WorkspaceChild;

public interface IFlippablePanel extends WorkspaceChild
{

	int getCurrentFlipView();

	void cleanUp();

	boolean isFastScrolling();

	void flipToView(int position, boolean smooth, boolean reset);

	public void setAVTransportService(AVTransportService avTransportService);


}
