/*
 * Keeps four FrameBuffers sets and lends them by an in-use flag under the pool's monitor; acquire
 * gives the first free set, or null once all four are out.
 */
package com.nortarix.fanbalancer;

import java.util.concurrent.Semaphore;

final class FramePool {
   final Semaphore permits;
   static int size = 4;
   protected boolean[] inUse;
   FrameBuffers[] frames;

   FramePool() {
      size = 4;
      permits = new Semaphore(size, true);
      inUse = new boolean[size];
      frames = new FrameBuffers[size];

      for(int i = 0; i < size; ++i) {
         frames[i] = new FrameBuffers();
      }

   }

   final synchronized FrameBuffers acquire() {
      for(int i = 0; i < size; ++i) {
         if(!inUse[i]) {
            inUse[i] = true;
            return frames[i];
         }
      }

      return null;
   }

   /**
    * False for a set not in this pool or already free, so a repeated release is reported.
    */
   final synchronized boolean release(FrameBuffers buf) {
      boolean released = false;

      for(int i = 0; i < size; ++i) {
         if(buf == frames[i]) {
            if(inUse[i]) {
               inUse[i] = false;
               released = true;
            }
            break;
         }
      }

      return released;
   }
}
