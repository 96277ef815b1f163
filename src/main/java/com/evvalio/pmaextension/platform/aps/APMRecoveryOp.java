/*
 * Carries one recovery operation for the APS packager: a type string, a raw image payload, a
 * target position and a flag. Packager accepts the operation only if its type equals one of the
 * three constants. It then uses the order value to place the operation among its peers, and sends
 * the image as a command body.
 */
package com.evvalio.pmaextension.platform.aps;

public class APMRecoveryOp {
    public static final String load = "Load";
    public static final String remove = "Delete";
    public static final String install = "Install"; 

    private String operationType ;
    private byte[] imageData ;
    /**
     * Index into the list built by Packager.orderCommands, so it must lie between zero and one
     * less than the number of recovery operations collected for the applet.
     */
    private int order ;
	private boolean useAps;
    
    public APMRecoveryOp () {
        
    }
    
    public APMRecoveryOp (String type, byte[] imageData, int order, boolean useAps) {
        this.operationType = type;
        this.imageData = imageData ;
        this.order = order ;
		this.useAps = useAps;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int position) {
        order = position ;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String string) {
        operationType = string;
    }

    public void setImageData(byte[] string) {
    	imageData = string;
    }

	public boolean isUsingAps() {
		return useAps;
	}

	public void setUseAps(boolean useAps) {
		this.useAps = useAps;
	}
}
