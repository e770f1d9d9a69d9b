package com.yahoo.platform.mobile.crt.service.push;

/**
 *  agent controller to start and stop agents
 */
interface IAgentController {
   /**
    * Begins the agent's work.
    */
   void start();
   void stop();
   void stop( int mode );
}
