package com.lorvaro.stub;

/**
 * The stub server's commands for historys (see StubServer).
 */
class HistoryCommands
{
    static void register(StubServer server)
    {
    }
}
