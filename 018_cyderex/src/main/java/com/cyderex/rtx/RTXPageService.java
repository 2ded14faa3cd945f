package com.cyderex.rtx;

public interface RTXPageService extends RTXService {
}
