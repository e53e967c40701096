@echo off
echo FenneTia upgraded
