/*
 * Carries the four integer flags of a command reply (lock, reset, unmanage and lock reason), and
 * exposes them through getters and setters so a JSON mapper can write and read them.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.sme;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown properties in incoming JSON are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SMECommand {
    int lockCmd;
    int resetCmd;
    int unmanageCmd;
    int lockReason;
    
    /**
     * No-argument constructor, so Jackson can instantiate the object before calling the setters.
     */
    public SMECommand() {
     
    }
    
    public SMECommand(int lockCmd, int resetCmd, int unmanageCmd, int lockReason) {
        this.lockCmd = lockCmd;
        this.resetCmd = resetCmd;
        this.unmanageCmd = unmanageCmd;
        this.lockReason = lockReason;
    }

    public int getLockCmd() {
        return lockCmd;
    }

    public void setLockCmd(int lockCmd) {
        this.lockCmd = lockCmd;
    }

    public int getResetCmd() {
        return resetCmd;
    }

    public void setResetCmd(int resetCmd) {
        this.resetCmd = resetCmd;
    }

    public int getUnmanageCmd() {
        return unmanageCmd;
    }

    public void setUnmanageCmd(int unmanageCmd) {
        this.unmanageCmd = unmanageCmd;
    }

    public int getLockReason() {
        return lockReason;
    }

    public void setLockReason(int lockReason) {
        this.lockReason = lockReason;
    }
}
