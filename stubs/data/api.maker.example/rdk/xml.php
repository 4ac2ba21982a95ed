<?xml version="1.0" encoding="UTF-8"?>
<playlist>
    <r i="1" n="Radyo Bir" l="http://canli.radyo-bir.example/stream.mp3"/>
    <r i="2" n="Radyo İki" l="http://canli.radyo-iki.example/stream.mp3"/>
    <r i="3" n="Radyo Üç" l="applehttp://canli.radyo-bir.example/stream.mp3"/>
    <r i="4" n="Radyo Dört" l="http://canli.radyo-iki.example/stream.mp3"/>
</playlist>
