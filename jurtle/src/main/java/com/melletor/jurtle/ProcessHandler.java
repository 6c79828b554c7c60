package com.melletor.jurtle;

/**
 *  Defines a method by which an implementor can be given an executing
 *  process.
 *
 */
public interface ProcessHandler {
    /**
     * Receives a process that is already executing.
     */
    void handleProcess(Process task);
}
