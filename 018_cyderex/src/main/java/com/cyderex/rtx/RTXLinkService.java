package com.cyderex.rtx;

public interface RTXLinkService extends RTXService {
}
